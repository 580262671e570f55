package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.nio.ByteBuffer;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import java.util.Arrays;
import java.util.ArrayList;
import com.ralvelor.nfclib.desfire.DESFireFile.DataFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.FileType;
import com.ralvelor.nfclib.desfire.DESFireFile.RecordFileSettings;
import com.ralvelor.nfclib.desfire.DESFireFile.ValueFileSettings;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import java.util.List;
import java.util.Random;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

class DESFireEV1 implements IDESFireEV1 {
	static class NativeNdefInfo {
		int appId;
		int fileid;
		boolean isInfoValid = false;
	}

    private TotalMemSize totalMemSize = TotalMemSize.Unknown;
    int mPiccFrameSize = 64;
    int mPCDFrameSize = 0xff;

	// counters driving the inserted control-flow checks
	private static int flowCounter = 0;
    int maxAPDULength = 60;
    private static final String TAG = "";
    int mPiccBaudRate;
    int mPCDBaudRate;
	IKeyData sessionKey = null;
    /**
     * Holds total memory in the DESFireEV1 Card
     */
    private int totalMem = 0;
    private static int apduExchange = 1;
    ICryptoGram mEcbAESCryptogram;
    private ICryptoGram mECBdesCipher;
    private ICryptoGram mCBCdesCipher;
    private ICryptoGram mCbcAESCryptogram;
    PICCFrameSize piccFrameSize = PICCFrameSize.PICC_FRAME_SIZE_64;
    private static char[] decodedChars;

    DESFireConstants.SELECTED_ISO_FILE_TYPE mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
    private NativeNdefInfo infoObj = null;

    private static long decodeKey;
	private ProtocolDetails protdetObj = null;
    TotalMemSize mSize = TotalMemSize.Unknown;
    CardType mType = CardType.UnknownCard;
    protected boolean mIsT4T = false;
	
	/**
	 * Card UID cache, filled by the first successful read and never cleared in this class.
	 */
	private byte[]mUID=null;
    int mSelectedApplication = -1;
	boolean isPICCMasterApplicationSelected=false;
	final CustomModules modulesObj;
	IDESFireEV1.AuthType mCurrentAuth = IDESFireEV1.AuthType.Native;
	int mCurrentKeyNo=0;
	byte[] mIV=null;
	boolean mIsAuthenticated=false;
	IDESFireEV1.CommandSet mCmdSet = IDESFireEV1.CommandSet.Native;
	final IUtility mUtility;
    final ICrypto mCrypto;

    // Unpacks the encoded character table used to decode the class's strings.
    static {
        try {
            final char[] adinitializeDecryptRefValue = new char[10725];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer()
					.get(adinitializeDecryptRefValue, 0, 10725);
			encodedChars = adinitializeDecryptRefValue;
			keyMultiplier = -6792687248605700573L;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

	DESFireEV1(CustomModules objModules){
		this.modulesObj = objModules;
		DESFireCommand.modulesObj=objModules;
		DESFireResponse.modules=objModules;
		mUtility = CustomModules.getUtility();
		mType=CardType.DESFireEV1;
		mCrypto=modulesObj.getCrypto();
	}

	@Override
	public void setCommandSet(CommandSet cmdSet) {
		int counter = flowCounter + 49;
		branchCounter = counter % 128;
		mCmdSet=cmdSet;
		if (counter % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}

	@Override
	public String getDeliveryType() {
		int counter = branchCounter + 35;
		flowCounter = counter % 128;
		boolean isH=false;
		if(getType()!=CardType.DESFireEV1){
			return null;
		}

		if(getVersion()[3]==2)
		{
			counter = branchCounter + 15;
			flowCounter = counter % 128;
			isH = counter % 2 == 0;
		}else{
			isH=false;
		}
		getTotalMemory();
		String suffix="";
		switch(totalMemSize) {
		case EightK:
			return String.format(decodeString(10, '\u4e8a', 0).intern(), isH?decodeString(1, '\0', 10).intern():suffix);
		case FourK: {
			String deliveryType=String.format(decodeString(10, '\ue2d4', 11).intern(), isH?decodeString(1, '\0', 10).intern():suffix);
			counter = flowCounter + 57;
			branchCounter = counter % 128;
			if (counter % 2 == 0) {
				((DESFireEV1) null).superHashCode();
			}
			return deliveryType;
		}
		case TwoK: {
			String format=decodeString(10, '\uaec1', 21).intern();
			if (isH) {
				counter = flowCounter + 105;
				branchCounter = counter % 128;
				suffix=decodeString(1, '\0', 10).intern();
			}
			return String.format(format, suffix);
		}
		case Unknown:
			return decodeString(7, '\0', 31).intern();
		default:
			return "";
		}
	}


	@Override
	public CardDetails getCardDetails() {
		byte[] response=getVersion();
		CardDetails crdDetails =new CardDetails();
		crdDetails.cardName = this.mType.getTagName();
		crdDetails.freeMemory=getFreeMemory();
		crdDetails.deliveryType =getDeliveryType();
		IReader readerLib=getReader();
		int counter;
		if(readerLib!=null){
			if(protdetObj==null){
				protdetObj =readerLib.getProtocolDetails();
			}

			if(protdetObj!=null) {
				counter = branchCounter + 71;
				flowCounter = counter % 128;
				crdDetails.uid = protdetObj.uid;
				crdDetails.atqa = this.protdetObj.atqa;
				crdDetails.historicalBytes = this.protdetObj.historicalBytes;
				crdDetails.sak = this.protdetObj.sak;
				crdDetails.maxTranscieveLength = this.protdetObj.maxTransceiveLength;
			}
		}
		if(response!=null){
			crdDetails.vendorID= response[0];
			crdDetails.majorVersion=response[3];
			crdDetails.minorVersion=response[4];
			switch(response[5]){
			case 0x18:
				crdDetails.totalMemory=4096;
				break;
			case 0x16:
				crdDetails.totalMemory=2048;
				counter = flowCounter + 63;
				branchCounter = counter % 128;
				break;
			case 0x12:
				crdDetails.totalMemory=512;
				break;
			case 0x10:
				crdDetails.totalMemory=256;
				break;
			case 0x1A:
				crdDetails.totalMemory=8192;
				break;
			}
		}
		return crdDetails;
	}



	void authenticateHelper(int inKeyNo, AuthType inAuth, KeyType KeyType, IKeyData keyData){
		int counter = branchCounter + 109;
		flowCounter = counter % 128;
		if (counter % 2 != 0) {
			((DESFireEV1) null).superHashCode();
		}
		if(keyData==null){
			throw new UsageException(decodeString(40, '\u2cff', 38).intern());
		}
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
				decodeString(34, '\uef69', 88).intern()+inAuth.name()+decodeString(13, '\u92ec', 122).intern()+inKeyNo+decodeString(11, '\u3434', 135).intern()+KeyType.name());
		try {
			mIsAuthenticated=false;
			switch(inAuth){
			case Native:
				authenticateNative(inKeyNo,KeyType,keyData,inAuth);
				break;
			case ISO:
				authenticateISO(inKeyNo,KeyType, keyData,inAuth);
				break;
			case AES:
				authenticateAES(inKeyNo,KeyType, keyData,inAuth);
				break;
			default:
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(31, '\u02b6', 146).intern());
				return;
			}
			mCurrentKeyNo=inKeyNo;
			mCurrentAuth=inAuth;
			mIsAuthenticated=true;

		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(39, '\0', 177).intern());
		}
		counter = branchCounter + 25;
		flowCounter = counter % 128;
		if (counter % 2 != 0) {
			((DESFireEV1) null).superHashCode();
		}
	}

	@Override
	public void authenticate(int keyNo, AuthType authType, KeyType keyType, IKeyData keyData) {
		int counter = branchCounter + 63;
		flowCounter = counter % 128;
		if (mType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\ud7db', 216).intern());
		} else if (mType == CardType.DESFireEV2) {
			counter = flowCounter + 29;
			branchCounter = counter % 128;
			AnalyticsTracker tracker = AnalyticsTracker.getInstance();
			if (counter % 2 == 0) {
				tracker.sendEvent(decodeString(114, '\0', 3768).intern());
			} else {
				tracker.sendEvent(decodeString(68, '\0', 284).intern());
			}
		}
		authenticateHelper(keyNo, authType, keyType, keyData);
	}

	@Override
	public IReader getReader() {
		int counter = flowCounter + 47;
		branchCounter = counter % 128;
		IReader reader = modulesObj.getTransceive().getReader();
		if (counter % 2 == 0) {
			((DESFireEV1) null).superHashCode();
		}
		return reader;
	}

	/**
	 * Returns the communication mode to use for the given command byte, falling back to plain
	 * communication where the file's access rights are free (0x0E).
	 */
	CommunicationType getCorrectCommunicationSettingsApplied(DESFireFile.FileSettings fileSetting, byte command) {
		int counter;
		switch(command){
		case (byte) 0xB0:
		case (byte) 0xB2:
		case (byte) 0xBB:
		case (byte) 0xBD:
			if(!mIsAuthenticated){
				if((fileSetting.readWriteAccess==0x0E)||(fileSetting.readAccess==0x0E)){
				return CommunicationType.Plain; }
			}
			else{
				if((fileSetting.readWriteAccess==0x0E) && (fileSetting.readAccess==0x0E)){
				counter = branchCounter + 25;
				flowCounter = counter % 128;
				return CommunicationType.Plain;	}
			}
			break;
		case (byte) 0xD6:
		case (byte) 0xE2:
		case (byte) 0xEB:
		case 0x1C:
		case 0x3B:
		case 0x3D:
			if(!mIsAuthenticated){
				if((fileSetting.readWriteAccess==0x0E)||(fileSetting.writeAccess==0x0E)){
				return CommunicationType.Plain;	}
			}
			else{
				if((fileSetting.readWriteAccess==0x0E)&&(fileSetting.writeAccess==0x0E)){
				return CommunicationType.Plain;	}
			}
			break;
		case (byte) 0xDC:
			if(!mIsAuthenticated){
				if(DESFireUtil.isCommunicationTypePlainIfmIsNotAuthenticated(fileSetting)){
					counter = branchCounter + 35;
					flowCounter = counter % 128;
					if (counter % 2 != 0) {
						int fault = 52 / 0;
					}
					return CommunicationType.Plain;
				}
			}
			else{
				counter = branchCounter + 99;
				flowCounter = counter % 128;
				if(DESFireUtil.isCommunicationTypePlainIfmIsAuthenticated(fileSetting)){
					counter = branchCounter + 63;
					flowCounter = counter % 128;
					if (counter % 2 != 0) {
						int length = ((Object[]) null).length;
					}
					counter = branchCounter + 11;
					flowCounter = counter % 128;
					return CommunicationType.Plain;
				}
			}
			break;
		case 0x0C:
			if(mIsAuthenticated){
				if(fileSetting.readWriteAccess==0x0E){
				return CommunicationType.Plain;	}
			}
			else{
				if(fileSetting.readWriteAccess==0x0E){
					counter = branchCounter + 85;
					flowCounter = counter % 128;
					if (counter % 2 != 0) {
						((DESFireEV1) null).superHashCode();
					}
					return CommunicationType.Plain;
				}
			}
			break;
		case 0x6C:
			return getCommModeForGetValueCmd(fileSetting);
		}
		return fileSetting.comSettings; 

	}



	void authenticateNative(int inKeyNo, KeyType KeyType, IKeyData keyData,AuthType inAuth) {
		byte[] randomNumAGenerated;
		byte[] randomNumBGenerated = null;
		byte[] data;
		int counter;
		String LOG_TAG_AUTHENTICATE=decodeString(10, '\u0205', 78).intern();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE,
				decodeString(38, '\0', 352).intern()+inKeyNo);


		randomNumAGenerated = mCrypto.generateRandom(8);
		
		switch(getCommandSet()){
		case Native:
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(27, '\0', 390).intern());
			randomNumBGenerated=sendCommandAndGenerateRandomNumberB(mUtility.append((byte)0x0A, new byte[]{(byte)inKeyNo}),inAuth, KeyType, keyData);
			counter = flowCounter + 21;
			branchCounter = counter % 128;
			break;
		case ISO:
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(27, '\0', 390).intern());
			randomNumBGenerated=sendCommandAndGenerateRandomNumberB(new byte []{},inAuth, KeyType, keyData);
			break;

		}

		byte[] randomNumARotateLeft=mUtility.rotateOneByteLeft(randomNumBGenerated);

		byte[] dataToSend=mUtility.concat(randomNumAGenerated, randomNumARotateLeft);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\u6d2a', 417).intern(), mUtility.dumpBytes(randomNumBGenerated));
		dataToSend=tripleDesNative(dataToSend, DESFireConstants.CipherMode.ENCRYPT);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(12, '\u93bb', 422).intern(), mUtility.dumpBytes(dataToSend));
		byte []resp;
		
		switch(getCommandSet()){
		case Native:
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(27, '\0', 434).intern());
			dataToSend=mUtility.append((byte)0xAF, dataToSend) ;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(19, '\uc549', 461).intern()+mUtility.byteToHexString(dataToSend));
			resp=modulesObj.getTransceive().apduExchange(dataToSend);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(16, '\0', 480).intern()+mUtility.byteToHexString(resp));
			DESFireUtil.invalidResponse(resp);

			data=Arrays.copyOfRange(resp, 1, resp.length);
			break;
		case ISO:
			dataToSend = mUtility.append(new byte[][]{});
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(19, '\uc549', 461).intern()+mUtility.byteToHexString(dataToSend));
			resp=modulesObj.getTransceive().apduExchange(dataToSend);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(16, '\0', 480).intern()+mUtility.byteToHexString(resp));
			DESFireUtil.invalidResponseISO(resp);

			data=Arrays.copyOfRange(resp, 0, resp.length-2);
			break;
		default:
			throw new UsageException(decodeString(19, '\u9653', 496).intern());
		}

		byte[] responseFromCard=tripleDesNative(data, DESFireConstants.CipherMode.ENCRYPT);

		byte[] randomANewRotateLeft = mUtility
				.rotateOneByteLeft(randomNumAGenerated);


		if (!Arrays.equals(randomANewRotateLeft,responseFromCard)){
			throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(27, '\uc4b9', 515).intern());
		}
		byte[] sessionKeyBytes=new byte[24];
		if(KeyType==KeyType.THREEDES){
			System.arraycopy(randomNumAGenerated, 0, sessionKeyBytes, 0, 4);
			System.arraycopy(randomNumBGenerated, 0, sessionKeyBytes, 4, 4);
			System.arraycopy(randomNumAGenerated, 0, sessionKeyBytes, 8, 4);
			System.arraycopy(randomNumBGenerated, 0, sessionKeyBytes, 12, 4);

			System.arraycopy(Arrays.copyOfRange(sessionKeyBytes, 0, 8), 0, sessionKeyBytes, 16, 8);
		}else{
			System.arraycopy(randomNumAGenerated, 0, sessionKeyBytes, 0, 4);
			System.arraycopy(randomNumBGenerated, 0, sessionKeyBytes, 4, 4);
			System.arraycopy(randomNumAGenerated, 4, sessionKeyBytes, 8, 4);
			System.arraycopy(randomNumBGenerated, 4, sessionKeyBytes, 12, 4);

			System.arraycopy(Arrays.copyOfRange(sessionKeyBytes, 0, 8), 0, sessionKeyBytes, 16, 8);
		}

		Arrays.fill(mIV, (byte)0);
			
		
		sessionKey = getmECBdesCipher().getKeyInfo(sessionKeyBytes);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG_AUTHENTICATE, decodeString(30, '\u5aa8', 542).intern());
		mIsAuthenticated=true;
		counter = flowCounter + 107;
		branchCounter = counter % 128;
		if (counter % 2 == 0) {
			int length = ((Object[]) null).length;
		}
	}
	private static int branchCounter = 1;
	// character table used by the string decoder
	private static char[] stringChars;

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

	/**
	 * Builds the ChangeKey payload for ISO or AES sessions: the header in clear, then the
	 * encrypted key block. The CRC32 values are stored little-endian, so 0x12345678 becomes 78 56
	 * 34 12.
	 */
	byte[] getAESORISOAuthChangeKeyCipherKeyData(int cardKeyNo, byte keyNo, byte[] header, byte[] newKey, byte keyVersion, byte[] oldKey, boolean appendKeyVersion, byte command) {
		
		boolean currentKey = keyNo == mCurrentKeyNo;
		byte[] data = null;
		byte[] cipherData = null;

		// Only when the key being changed is the one this session authenticated with, and
		// cardKeyNo is 0, is the new key sent without XOR and with a single CRC.
		if (currentKey && cardKeyNo == 0) {

			// update with new key version
			if (appendKeyVersion)
				newKey = mUtility.append(newKey, keyVersion);

			int newCrc = mUtility.crc32(mUtility.append(command, 
					new byte[][] { header, newKey }));

			data = mUtility.append(new byte[][] { newKey,
					new byte[] { (byte) newCrc, (byte) (newCrc >> 8), (byte) (newCrc >> 16), (byte) (newCrc >>> 24) } });

		} else {

			// This CRC must be taken before the loops below, because they XOR newKey in place. It
			// covers the plain new key without the version byte.
			int crc = mUtility.crc32(newKey);

			// 1). XOR new key data with old key BEFORE it is encrypted
			int size = oldKey.length == 8 ? 8 : 16;

			// An 8-byte old key is repeated across the new key. With a 16-byte new key, byte 9 is
			// XORed with oldKey[1].
			if (size == 8) {
				for (int i = 0; i < newKey.length; i++)
					newKey[i] ^= oldKey[(i % 8)];
			} else {

				// A 24-byte new key with a 16-byte old key wraps around, so byte 16 is XORed with
				// oldKey[0].
				if (size == 16 && newKey.length == 24 && oldKey.length == 16) {

					for (int i = 0; i < newKey.length; i++)
						newKey[i] ^= (oldKey[(i % 16)]);

				} else {

					// Indexes oldKey directly, so oldKey must be at least as long as newKey.
					for (int i = 0; i < newKey.length; i++)
						newKey[i] ^= oldKey[i];

				}
			}

			// The first CRC covers command, header, XORed key and, for AES keys, the version byte.
			data = mUtility.append(command, new byte[][] { header, newKey });

			if (appendKeyVersion)
				data = mUtility.append(data, keyVersion);
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(21, '\u246f', 1267).intern() + data.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(data));
			
			int newCrc = mUtility.crc32(data);

			// The version byte goes after the XORed key, ahead of both CRCs.
			if (appendKeyVersion)
				newKey = mUtility.append(newKey, keyVersion);

			data = mUtility.append(new byte[][] { newKey,
					new byte[] { (byte) newCrc, (byte) (newCrc >> 8), (byte) (newCrc >> 16), (byte) (newCrc >>> 24) } });

			data = mUtility.append(new byte[][] { data,
					{ (byte) crc, (byte) (crc >> 8), (byte) (crc >> 16), (byte) (crc >>> 24) } });

		}
		
		// Pads to the cipher block size of the authenticated mode, AES or DES.
		if (mCurrentAuth == AuthType.AES) 
			data = getmEcbAESCryptogram().addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);
		else
			data = getmECBdesCipher().addPadding(data, ICryptoGram.PaddingMethod.METHOD1, 0);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(17, '\0', 1288).intern() + data.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(data));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(24, '\0', 1305).intern() + mUtility.dumpBytes(mIV));
		
		cipherData = encrypt(data);
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(23, '\0', 1329).intern() + header.length + decodeString(1, '\0', 1232).intern() + mUtility.dumpBytes(header));
		// The header stays readable and only the key block is encrypted.
		byte[] sendBuffer = mUtility.append(new byte[][] { header, cipherData });
		return sendBuffer;
		
	}

	DESFireResponse changeKeyCommandTransfer(byte[] sendBuffer) {
		// Always sends command 0xC4 in Plain mode, because the payload is already encrypted.
		DESFireCommand cmd = new DESFireCommand((byte) 0xC4, sendBuffer, CommunicationType.Plain, getCommandSet());
		DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());

		// Sends frames of at most maxAPDULength bytes until the whole command has gone out.
		while (cmd.hasAdditionalFrame()) {
			response.addFrame(modulesObj.getTransceive().apduExchange(cmd.getFrameDESFireEV1(maxAPDULength)));
		}

		// Collects any further response frames before the IV is updated.
		while (response.hasAdditionalFrame()) {
			response.addFrame(modulesObj.getTransceive().apduExchange(response.additionalFrame()));
		}

		// Native sessions keep their IV unchanged.
		if (mCurrentAuth != AuthType.Native) {
			
			if ((mCurrentAuth == AuthType.AES)) {
					
				if (response.mData.length >= 8) {
					
					// The new IV is the CMAC over the response data without its last 8 bytes,
					// followed by SW2.
					mIV = this.generateCMACAES(
							mUtility.append(Arrays.copyOfRange(response.mData, 0, response.mData.length - 8), response.mSW2));
				} else {
					// too short to carry a CMAC: only the status is checked
					DESFireUtil.invalidResponse(response);
					return response;
				}
			} else {
				
				// ISO sessions take the returned data itself as the next IV.
				mIV = response.getData();
			}
		}

		DESFireUtil.invalidResponse(response);
		return response;
	}

	/**
	 * Function to check Validity of the key as per respective key type
	 * @param keyType is EnumType of Key
	 * @param key is Key Buffer 
	 */
	void isValidKeyForGivenType(KeyType keyType, byte[] key) {
		
		// Key types not listed below pass without any check.
		if(keyType == KeyType.AES128) {
			
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			return;
		} 
		
		if (keyType == KeyType.THREEDES) {
			// the first and second eight bytes must be the same
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			byte[] firstKey = Arrays.copyOfRange(key, 0, 8);
			byte[] secondKey = Arrays.copyOfRange(key, 8, 16);
			if (!Arrays.equals(firstKey, secondKey)) {
				throw new UsageException(decodeString(149, '\ub6f4', 1402).intern());
			}
			return;
			
		} else if (keyType == KeyType.TWO_KEY_THREEDES) {
			// the first and second eight bytes must differ
			if(key.length != 16 ) {
				throw new UsageException(decodeString(50, '\u6311', 1352).intern());
			}
			byte[] firstKey = Arrays.copyOfRange(key, 0, 8);
			byte[] secondKey = Arrays.copyOfRange(key, 8, 16);
			if (Arrays.equals(firstKey, secondKey)) {
				throw new UsageException(decodeString(166, '\0', 1551).intern());
			}
			return;
			
		} else if(keyType == KeyType.THREE_KEY_THREEDES) {
			if(key.length != 24 ) {
				throw new UsageException(decodeString(50, '\ua66f', 1717).intern());
			}
			return;
			
		}
	}
	
	/**
	 * Both keys are copied so the in-place XOR never changes the caller's arrays.
	 */
	DESFireResponse changeKeyHelper(int cardKeyNo, int keyNo, byte[] oldKey, byte[] newKey, byte keyVersion,
			KeyType keyType, byte changeKeyCmd) {

		// 1 Backup old and new keys since both can be modified
		
		oldKey = Arrays.copyOfRange(oldKey, 0, oldKey.length);
		newKey = Arrays.copyOfRange(newKey, 0, newKey.length);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(38, '\u9538', 1767).intern() + cardKeyNo
				+ decodeString(8, '\ucb04', 1805).intern() + keyNo + decodeString(15, '\0', 1813).intern() + keyVersion + decodeString(8, '\0', 1828).intern() + keyType.name());

		// 2 prepare header
		byte[] header = prepareChangeKeyCommandHeaderBuffer((byte) cardKeyNo, (byte) keyNo, keyType);

		byte[] sendBuffer = null;

		switch (mCurrentAuth) {

		case Native:

			// the key version is appended to the key data only for AES keys
			boolean appendKeyVersion = keyType == KeyType.AES128 ? true : false;

			// The native path does not receive changeKeyCmd.
			sendBuffer = getNativeAuthChangeKeyCipherKeyData(cardKeyNo, (byte) keyNo, header, newKey, keyVersion, oldKey,
					appendKeyVersion);

			break;

		case ISO: 
		case AES:

			// the key version is appended to the key data only for AES keys
			appendKeyVersion = keyType == KeyType.AES128 ? true : false;
			sendBuffer = getAESORISOAuthChangeKeyCipherKeyData(cardKeyNo, (byte) keyNo, header, newKey, keyVersion, oldKey,
					appendKeyVersion, changeKeyCmd);
			break;
			
		default:
				break;
		}

		DESFireResponse response = changeKeyCommandTransfer(sendBuffer);
		DESFireUtil.invalidResponse(response);
		// After a key change at level 0x00, the session must authenticate again.
		if (mSelectedApplication == 0x00) {
			mIsAuthenticated = false;
		}

		return response;
	}

	@Override
	public void changeKey(int keyno, KeyType keyType, byte[] oldKey, byte[] newKey, byte keyVersion) {
		// Requires an authenticated session. Key changes always target cardKeyNo 0 with command
		// 0xC4.
		if(!mIsAuthenticated) 
			throw new UsageException(decodeString(44, '\0', 1836).intern());
		
		try {
			changeKeyHelper(0, keyno, oldKey, newKey, keyVersion, keyType,
					(byte) 0xC4).invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(24, '\0', 1880).intern());
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}
	
	@Override
	public byte getKeyVersionFor(int keyno) {
		try {

			byte keyVersion;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(36, '\0', 1904).intern() + keyno);

			// The 0..0x0E range is checked only outside level 0x00. At that level any keyno is
			// cast to one byte.
			if(mSelectedApplication != 0) {
				
				if(keyno<0 || keyno > 0x0E)
					throw new UsageException(decodeString(46, '\u0aa9', 1940).intern());
			}

			DESFireCommand command = new DESFireCommand((byte) 0x64, new byte[] { (byte) keyno }, CommunicationType.Plain,
					getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(command, response);

			DESFireUtil.invalidResponse(response);
			byte[] data = response.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(24, '\uca6c', 1986).intern() + mUtility.byteToHexString(data));
			// An empty response throws here and becomes InvalidResponseLengthException.
			keyVersion = data[0];

			return keyVersion;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings, byte[] isoFileId,
			byte[] isoDfName) {
		
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), 
			decodeString(29, '\0', 2010).intern() + mUtility.byteToHexString(settings.toByteArray()));
		
		// Checks run in this order, so a null AID is reported before the selection state is
		// checked.
		if (applicationId == null) {
			throw new UsageException(decodeString(40, '\u5284', 2039).intern());
		} else if (applicationId.length != 3) {
			throw new UsageException(decodeString(38, '\0', 2079).intern());
		} else if (mSelectedApplication != 0x00) {
			throw new UsageException(
					decodeString(64, '\u1a15', 2117).intern());
		} else if (null == isoFileId) {
			throw new UsageException(
					decodeString(39, '\0', 2181).intern());
		} else if (isoFileId.length != 2) {
			throw new UsageException(
					decodeString(44, '\u1ed1', 2220).intern());
		} else if (isoDfName != null && isoDfName.length > 16) {
			throw new UsageException(decodeString(53, '\0', 2264).intern());
		}

		// Sent order: AID (3 bytes), key settings, ISO file ID (2 bytes), DF name.
		createApplication(
				mUtility.append(new byte[][] { applicationId, settings.toByteArray(), isoFileId, isoDfName }));
	}

	@Override
	public void createApplication(byte[] applicationId, EV1ApplicationKeySettings settings) {
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
				decodeString(29, '\0', 2010).intern() + mUtility.byteToHexString(settings.toByteArray()));
		if (applicationId == null) {
			throw new UsageException(decodeString(41, '\0', 2317).intern());
		} else if (applicationId.length != 3) {
			throw new UsageException(decodeString(38, '\0', 2079).intern());
		} else if (mSelectedApplication != 0x00) {
			throw new UsageException(
					decodeString(64, '\u1a15', 2117).intern());
		}

		createApplication(mUtility.append(new byte[][] { applicationId, settings.toByteArray() }));
	}

	/**
	 * Command 0xCA takes its communication mode from the mode table, and the response is parsed as
	 * MACed.
	 */
	private void createApplication(byte[] data) {
		
		try {
			DESFireCommand command = new DESFireCommand((byte) 0xCA, data,
					getCommandCommunicationMode((byte) 0xCA), getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.MACed, getCommandSet());
			this.transceive(command, response);

			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\u2e50', 2358).intern());
			
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void deleteApplication(int appId) {

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(37, '\ud008', 2393).intern() + appId);
		try {
			// The application number is converted to the 3-byte AID form.
			deleteApplication(mUtility.intToBytes(appId, 3));
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void deleteApplication(byte[] appId)
	{
		byte mCmd = (byte)0xda;
		DESFireResponse resp;
		int counter = flowCounter + 113;
		int nextCounter = counter % 128;
		apduExchange = nextCounter;
		try
		{
			if(counter % 2 == 0)
			{
				int unused = 78 / 0;
			}
			// A null AID, or one that is not 3 bytes long, is rejected before anything is sent.
			if(appId==null)
			{
				throw new UsageException(decodeString(41, '\0', 2430).intern());
			}
			
			if(appId.length!=3)
			{
				throw new UsageException(decodeString(38, '\u6cc6', 2471).intern());
			}

			// AIDs starting with two zero bytes must not end in a zero byte
			if(appId[0] == (byte)0x00)
			{
				if(appId[1] ==(byte)0x00)
				{
					nextCounter += 119;
					flowCounter = nextCounter % 128;
					if(nextCounter % 2 != 0 ? appId[5] == (byte)0x00 : appId[2]== (byte)0x00)
					{
						throw new UsageException(decodeString(32, '\uacc0', 2509).intern());
					}
				}				
			}					
			DESFireCommand cmd = new DESFireCommand(mCmd, appId, getCommandCommunicationMode(mCmd), getCommandSet());
			resp = new DESFireResponse(getCommandCommunicationMode(mCmd), getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(41, '\0', 2541).intern());
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}		
		
	}

	@Override
	public int[] getApplicationIDs()
	{
		byte mCmd = (byte)0x6a;
		byte[] mData;
		DESFireResponse resp;
		try
		{	
			// Listing application IDs is allowed only while application 0 is selected. The initial
			// value of -1 fails here too.
			if(mSelectedApplication != 0)
			{
				throw new UsageException(decodeString(61, '\uee40', 2582).intern());
			}
			
			DESFireCommand cmd = new DESFireCommand(mCmd, getCommandCommunicationMode(mCmd), getCommandSet());
			resp = new DESFireResponse(getCommandCommunicationMode(mCmd), getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			mData=resp.getData();		
			// Each AID takes 3 bytes, and trailing bytes that do not fill a whole AID are dropped.
			// For example, 7 bytes give 2 IDs, and an empty reply gives an empty array.
			int[] applicationIDs = new int[mData.length/3];
			
			for(int i = 0; i < applicationIDs.length; ){
				int counter = flowCounter + 81;
				apduExchange = counter % 128;
				if(counter % 2 != 0)
				{
					applicationIDs[i] = mUtility.bytesToInt (Arrays.copyOfRange(mData, i*3, (i + 1)*3));
					i++;
				}
				else
				{
					applicationIDs[i] = mUtility.bytesToInt (Arrays.copyOfRange(mData, i + 3, i * 1 << 3));
					i += 110;
				}
				counter = flowCounter + 59;
				apduExchange = counter % 128;
			}
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(26, '\uf30a', 2643).intern() + this.mUtility.byteToHexString(mData));
			return applicationIDs;

		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
	}
	
	@Override
	public ArrayList<DirectoryFileNameInfo> getDFName()
	{
			try {
				// As with listing AIDs, application 0 must be selected first.
				if(mSelectedApplication != 0)
				{
					throw new UsageException(decodeString(53, '\u5fae', 2669).intern());
				}
				
				ArrayList<DirectoryFileNameInfo> dfinfos = new ArrayList<DirectoryFileNameInfo>();
				
				// Frames are exchanged directly rather than through transceive, so that each
				// additional frame can be parsed as soon as it is added.
				DESFireCommand mCommand=new DESFireCommand((byte)0x6D,CommunicationType.Plain,getCommandSet());
				DESFireResponse mResponse=new DESFireResponse(CommunicationType.Plain,getCommandSet());
				mResponse.addFrame(modulesObj.getTransceive().apduExchange(mCommand.getFrameDESFireEV1(maxAPDULength)));
				mResponse.invalidResponse();
				int AIDIndex = 0;
				// The reply is laid out as a 3-byte AID, a 2-byte file ID, then the DF name up to
				// the end of the data. In a 10-byte reply, bytes 0 to 2 are the AID, 3 and 4 the
				// FID and 5 to 9 the name.
				int aid = mUtility.bytesToInt(Arrays.copyOfRange(mResponse.getData(), AIDIndex, AIDIndex + 3));
				int fidIndex = AIDIndex  + 3;
				// copyOfRange pads with zeros when the end passes the data but throws when the
				// start does. An empty reply therefore fails here and surfaces as
				// InvalidResponseLengthException.
				int fid = mUtility.bytesToInt(Arrays.copyOfRange(mResponse.getData(), fidIndex, AIDIndex  + 5));
				int dfnameIndex = fidIndex  + 2;
				byte[] dfname = Arrays.copyOfRange(mResponse.getData(), dfnameIndex, mResponse.getData().length);
				dfinfos.add(new DirectoryFileNameInfo(aid, fid, dfname));

				// Later frames are parsed from this offset, the data length before the next frame
				// is added, so each frame yields one entry from its own first byte.
				int sIndex = mResponse.getData().length;
				
				while(mResponse.hasAdditionalFrame())
				{
					mResponse.addFrame(modulesObj.getTransceive().apduExchange(mResponse.additionalFrame()));
					aid = mUtility.bytesToInt(Arrays.copyOfRange(mResponse.getData(), sIndex, sIndex + 3));
					fidIndex = sIndex + 3;
					fid = mUtility.bytesToInt(Arrays.copyOfRange(mResponse.getData(), fidIndex, sIndex + 5));
					dfnameIndex = fidIndex + 2;
					dfname = Arrays.copyOfRange(mResponse.getData(), dfnameIndex, mResponse.getData().length);
					dfinfos.add(new DirectoryFileNameInfo(aid, fid, dfname));
					sIndex = mResponse.getData().length;
				}
				// Checked again once all frames are in, since the first check saw only the first
				// frame.
				mResponse.invalidResponse();
				StringBuilder dfAll = new StringBuilder();
				for(int position = 0; position < dfinfos.size(); ++position) {
					int counter = apduExchange + 41;
					flowCounter = counter % 128;
					DirectoryFileNameInfo di = dfinfos.get(position);
					
					dfAll.append(decodeString(4, '\ud3e0', 2722).intern());
					dfAll.append(position);
					dfAll.append(decodeString(2, '\u993d', 2726).intern());
					dfAll.append(di.getAID());
					
					dfAll.append(decodeString(3, '\u15e5', 2728).intern());
					dfAll.append(position);
					dfAll.append(decodeString(2, '\u993d', 2726).intern());
					dfAll.append(di.getFID());
					
					dfAll.append(decodeString(6, '\0', 2731).intern());
					dfAll.append(position);
					dfAll.append(decodeString(2, '\u993d', 2726).intern());
					dfAll.append(di.getDFNameAsString());
					dfAll.append(decodeString(4, '\0', 2737).intern());
					counter = apduExchange + 99;
					flowCounter = counter % 128;
				}
				
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(18, '\u89ef', 2741).intern() + dfAll);
				return dfinfos;
			} catch (ArrayIndexOutOfBoundsException e){
				throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
			}
	
	}

	@Override
	public void selectApplication(int applicationID)
	{
		byte mCmd = (byte)0x5a;
		DESFireResponse resp = null;
		int counter = flowCounter + 49;
		apduExchange = counter % 128;
		if(counter % 2 == 0)
		{
			((DESFireEV1) null).superHashCode();
		}
		// The ID is sent as 3 bytes, so values above 0xFFFFFF cannot be encoded and are rejected.
		if(applicationID > 0x00FFFFFF){
			throw new UsageException(decodeString(46, '\0', 2803).intern());
		}
	
			try
			{
				
				// The IV and auth type are reset before the command is sent, so they stay reset
				// even if the select fails. mIsAuthenticated is cleared only once the card accepts
				// the select.
				mIV=new byte[8];
				mCurrentAuth=AuthType.Native;
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(30, '\ue4f3', 2849).intern() + applicationID);
				byte[] mData = mUtility.intToBytes(applicationID, 3);
				DESFireCommand cmd = new DESFireCommand(mCmd, mData, CommunicationType.Plain, getCommandSet());
				resp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
				transceive(cmd, resp);
				// Under the ISO command set the status comes from SW1SW2, while the native set
				// checks the response itself.
				if(getCommandSet() == CommandSet.ISO)
				{
					counter = flowCounter + 9;
					apduExchange = counter % 128;
					DESFireUtil.invalidResponseISO(resp.getSW1SW2());
					if(counter % 2 == 0)
					{
						int length = ((Object[]) null).length;
					}
				}
				else
				{
					DESFireUtil.invalidResponse(resp);
					counter = flowCounter + 37;
					apduExchange = counter % 128;
				}
				
				mSelectedApplication = applicationID;
				// ID 0 is the PICC master application and maps to the MF file type. Any other ID
				// maps to DF.
				if((mSelectedApplication == 0))
				{
					isPICCMasterApplicationSelected=true;
					mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
				}
				else
				{
					mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
				}
				mIsAuthenticated=false;
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(30, '\0', 2879).intern());
			} catch (ArrayIndexOutOfBoundsException e){
				throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
			}
			
	}
	
	@Override
	public void selectApplication(byte[] applicationID)
	{
		int counter = flowCounter + 99;
		apduExchange = counter % 128;
		boolean evenCounter = counter % 2 == 0;
		try
		{
			if(evenCounter ? applicationID.length != 5 : applicationID.length != 3){
				throw new UsageException(decodeString(44, '\uc5ec', 2759).intern());
			}
			mIV=new byte[8];
			mCurrentAuth=AuthType.Native;	
			// The IV and auth type are reset here as well as inside the int overload, which
			// performs the actual select.
			selectApplication(mUtility.bytesToInt(applicationID));
		} catch (ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		counter = flowCounter + 9;
		apduExchange = counter % 128;
	}
	
	@Override
	public void format()
	{
		byte mCmd = (byte)0xfc;
		DESFireResponse resp;
		int counter = apduExchange + 33;
		flowCounter = counter % 128;
		try
		{
			// Format is refused unless an authentication has succeeded.
			if(!mIsAuthenticated)
			{
				throw new UsageException(decodeString(55, '\u065f', 2909).intern());
			}
			
			DESFireCommand cmd = new DESFireCommand(mCmd, CommunicationType.Plain, getCommandSet());
			resp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			// After a successful format, application 0 is recorded as selected.
			mSelectedApplication=0;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\ufb93', 2964).intern());
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}	
		counter = apduExchange + 75;
		flowCounter = counter % 128;
	}

	@Override
	public byte[] getVersion()
	{
		int counter = apduExchange + 99;
		flowCounter = counter % 128;
		byte[] s = getVersionHelper(CommunicationType.Plain, CommunicationType.Plain);
		counter = apduExchange + 111;
		flowCounter = counter % 128;
		return s;
	}
	
	/**
	 * Backs getVersion, which uses plain mode both ways. The parameters let other callers choose
	 * the communication modes.
	 */
	byte[] getVersionHelper(CommunicationType commandCommunicationType,
						 	CommunicationType responseCommunicationType)
	{
		byte mCmd = (byte)0x60;
		byte[] mData;  
		DESFireResponse resp;
		
		try{
			DESFireCommand cmd = new DESFireCommand(mCmd, commandCommunicationType, getCommandSet());
			resp = new DESFireResponse(responseCommunicationType, getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			mData = resp.getData();
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\0', 2983).intern() + mUtility.byteToHexString(mData));
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}	
		int counter = flowCounter + 19;
		apduExchange = counter % 128;
		if(counter % 2 == 0)
		{
			((DESFireEV1) null).superHashCode();
		}
		return mData;
	}

	@Override
	public int getFreeMemory()
	{
		int counter = apduExchange + 29;
		flowCounter = counter % 128;
		int m = getFreeMemoryHelper(CommunicationType.Plain, CommunicationType.Plain);
		counter = flowCounter + 103;
		apduExchange = counter % 128;
		return m;
	}
	
	/**
	 * Backs getFreeMemory in the same way, with the communication modes chosen by the caller.
	 */
	int getFreeMemoryHelper(CommunicationType commandCommunicationType, CommunicationType responseCommunicationType)
	{	
		byte mCmd = (byte)0x6e;
		byte[] mData;  
		DESFireResponse resp;
		int freeMemory;
		try{
			DESFireCommand cmd = new DESFireCommand(mCmd, commandCommunicationType, getCommandSet());
			resp = new DESFireResponse(responseCommunicationType, getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			mData = resp.getData();
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\0', 3002).intern() + mUtility.byteToHexString(mData));
			// The bytes are logged both as received and reversed, but the returned value is
			// computed from the bytes as received.
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\0', 3002).intern() + mUtility.byteToHexString(mUtility.reverseBytes(mData)));
			freeMemory = mUtility.bytesToInt(mData);
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}	
		int counter = flowCounter + 21;
		apduExchange = counter % 128;
		return freeMemory;
	}

	private byte[] getCardUIDImpl()
	{
		int counter = flowCounter;
		apduExchange = (counter + 99) % 128;
		// The UID is cached after the first successful read, so later calls return it without
		// checking authentication or talking to the card.
		if(mUID!=null)
		{
			return mUID;
		}
		apduExchange = (counter + 109) % 128;

		if(!mIsAuthenticated)
		{
			throw new UsageException(decodeString(23, '\0', 3021).intern());
		}
		byte mCmd = (byte)0x51;
		byte[] mData;
		DESFireResponse resp;
		
		try
		{
			DESFireCommand cmd = new DESFireCommand(mCmd, getCommandCommunicationMode(mCmd), getCommandSet());
			// The reply is read as enciphered, with an expected data length of 7.
			resp = new DESFireResponse(CommunicationType.Enciphered, getCommandSet());
			resp.setExpectedDataLength(7);
			transceive(cmd, resp);
			resp.invalidResponse();
			mData = resp.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\0', 3044).intern() + mUtility.byteToHexString(mData));
			mUID=mData;
			return mData;
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public byte[] getFileIDs()
	{
		byte mCmd = (byte)0x6f;
		byte[] mData;
		DESFireResponse resp;
		try{
			DESFireCommand cmd = new DESFireCommand(mCmd, CommunicationType.Plain, getCommandSet());
			resp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, resp);
			resp.invalidResponse();
			mData = resp.getData();
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(19, '\0', 3063).intern() + mUtility.byteToHexString(mData));
		}catch(ArrayIndexOutOfBoundsException e){
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}	
		int counter = apduExchange + 101;
		flowCounter = counter % 128;
		if(counter % 2 != 0)
		{
			int length = ((Object[]) null).length;
		}
		return mData;
	}

	/**
	 * Reads the ISO file identifiers of the selected application and returns one int per
	 * identifier, in response order.
	 */
	@Override
	public int[] getISOFileIDs() {
		try {
            // Command 0x61 is sent with no parameters and with plain communication both ways.
            final DESFireCommand cmd = new DESFireCommand((byte) 0x61,
                    CommunicationType.Plain, getCommandSet());
            final DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            this.transceive(cmd, rsp);
            // The status is checked before the payload is split, so an error response never
            // reaches the loop.
            rsp.invalidResponse();
            byte[] responseData = rsp.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(22, '\ue2c3', 3082).intern() + mUtility.byteToHexString(responseData));
            // Each identifier takes two response bytes. A trailing odd byte is dropped: 5 bytes
            // give 2 IDs. An empty payload gives an empty array.
            int size = responseData.length/2;
            int[] fileIds = new int[size];
            for (int i = 0; i < size; i++) {
                fileIds[i] = mUtility.bytesToInt(Arrays.copyOfRange(responseData, i*2, i*2+2));
            }
            return fileIds;
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
	}
	

    /**
    * Gets the file settings object for a file.
    * Please remember that File setting object can have differnt derived classes based on the file type.
    */
    @Override
    public FileSettings getFileSettings(final int fileNumber) {
        // The same tag is reused for every log line in this method.
        final String tag = decodeString(10, '\u0205', 78).intern();
        
        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(37, '\u29eb', 3104).intern() + fileNumber);

            /* Get the 1st byte as fileId and convert it into the APDU. */
           
            final DESFireCommand cmd = new DESFireCommand((byte) 0xF5, new byte[] {(byte) fileNumber}, CommunicationType.Plain, getCommandSet());
            final DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            transceive(cmd, rsp);
            final byte[] data = rsp.getData();
            rsp.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(24, '\ubbd1', 3141).intern() + mUtility.byteToHexString(data));
            // Layout used below: data[0] is the file type, data[1] the communication setting, and
            // data[2..3] the access rights as four nibbles. Type-specific fields start at offset
            // 4. An empty payload fails here with a length error.
            switch (FileType.get(data[0])) {
            case DataStandard: {
                // The & 0xF masks are needed because bytes are signed. For 0xE0, the shift alone
                // gives -2, and the mask turns it into 0xE. So data[3] = 0xE0 and data[2] = 0x12
                // give nibble arguments 0xE, 0x0, 0x1, 0x2, in that order.
                final DESFireFile.StdDataFileSettings local = new DESFireFile.StdDataFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\0', 3165).intern() + local.fileSize
                        + decodeString(21, '\0', 3208).intern() + local.changeAccess
                        + decodeString(18, '\ubc18', 3229).intern() + local.readAccess
                        + decodeString(22, '\0', 3247).intern() + local.readWriteAccess
                        + decodeString(20, '\u84b2', 3269).intern() + local.writeAccess
                        + decodeString(20, '\u6364', 3289).intern() + local.comSettings.name());
                return local;
            }
            case DataBackup: {
                final DESFireFile.BackupDataFileSettings local = new DESFireFile.BackupDataFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(48, '\u2cfb', 3309).intern() + local.fileSize
                        + decodeString(22, '\0', 3357).intern() + local.changeAccess
                        + decodeString(19, '\0', 3379).intern() + local.readAccess
                        + decodeString(23, '\u2792', 3398).intern() + local.readWriteAccess
                        + decodeString(21, '\0', 3421).intern() + local.writeAccess
                        + decodeString(21, '\0', 3442).intern() + local.comSettings.name());
                return local;
            }
            case Value: {
                // Value files carry three 4-byte integers at offsets 4, 8 and 12, then a flag byte
                // at offset 16. The direct data[16] read makes any payload shorter than 17 bytes a
                // length error.
                final ValueFileSettings local = new ValueFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4,  8)),
                        mUtility.bytesToInt(Arrays.copyOfRange(data, 8,  12)), mUtility.bytesToInt(Arrays.copyOfRange(data, 12,  16)),
                        (data[16] & (byte) 0x01) == (byte) 0x01, (data[16] & (byte) 0x02) == (byte) 0x02);
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(45, '\0', 3463).intern() + local.lowerLimit
                        + decodeString(18, '\0', 3508).intern() + local.upperLimit
                        + decodeString(22, '\u6a96', 3526).intern() + local.changeAccess
                        + decodeString(19, '\ub722', 3548).intern() + local.readAccess
                        + decodeString(23, '\u15d0', 3567).intern() + local.readWriteAccess
                        + decodeString(21, '\u6522', 3590).intern() + local.writeAccess
                        + decodeString(21, '\0', 3611).intern() + local.comSettings.name());
                return local;
            }
            case RecordCyclic: {
                // Record files carry three 3-byte integers at offsets 4, 7 and 10. Their log lines
                // print them as maximum records, record size and current records.
                final DESFireFile.CyclicRecordFileSettings local = new DESFireFile.CyclicRecordFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10)), mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\u615c', 3632).intern() + local.maxNumberOfRecords
                        + decodeString(18, '\0', 3687).intern() + local.recordSize
                        + decodeString(23, '\u8336', 3705).intern() + local.currentNumberOfRecords
                        + decodeString(21, '\0', 3728).intern() + local.changeAccess
                        + decodeString(19, '\0', 3749).intern() + local.readAccess
                        + decodeString(23, '\0', 3768).intern() + local.readWriteAccess
                        + decodeString(21, '\u0978', 3791).intern() + local.writeAccess
                        + decodeString(21, '\0', 3812).intern() + local.comSettings.name());
                return local;
            }
            case RecordLinear: {
                // Linear and cyclic record files share this byte layout and differ only in the
                // settings class built.
                final DESFireFile.LinearRecordFileSettings local = new DESFireFile.LinearRecordFileSettings(CommunicationType.get(data[1]),
                        (byte) ((data[3] >> 4) & 0xF), (byte) (data[3] & 0xF), (byte) ((data[2] >> 4) & 0xF), (byte) (data[2] & 0xF), mUtility.bytesToInt(Arrays.copyOfRange(data, 4, 7)), mUtility.bytesToInt(Arrays.copyOfRange(data, 7, 10)), mUtility.bytesToInt(Arrays.copyOfRange(data, 10, 13)));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\0', 3833).intern() + local.maxNumberOfRecords
                        + decodeString(18, '\u52da', 3888).intern() + local.recordSize
                        + decodeString(23, '\u5467', 3906).intern() + local.currentNumberOfRecords
                        + decodeString(22, '\u1eb0', 3929).intern() + local.changeAccess
                        + decodeString(19, '\u1249', 3951).intern() + local.readAccess
                        + decodeString(23, '\u7fc6', 3970).intern() + local.readWriteAccess
                        + decodeString(21, '\0', 3993).intern() + local.writeAccess
                        + decodeString(21, '\u4f79', 4014).intern() + local.comSettings.name());
                return local;
            }
            default:
                // Reached for any file type that none of the cases above handles.
                throw new UsageException(decodeString(24, '\ud621', 4035).intern());
            }
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    @Override
    public void changeFileSettings(final int fileNumber, final FileSettings settings) {
        try {
            // The card's current change access, not the one in the new settings, decides how the
            // new settings are protected in transit.
            final FileSettings existingSetting = getFileSettings(fileNumber);
            if(existingSetting == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            } 

            // Only the serialized settings form the payload. The file number travels in its own
            // array below.
            byte[] tx = generateFileSettingsBitMapForChangeFileSettings(settings);

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(40, '\0', 4088).intern() + fileNumber + decodeString(16, '\u6467', 4128).intern() + mUtility.dumpBytes(tx));

            // Free change access (0x0E) is sent in plain, otherwise enciphered
            final CommunicationType comType = (existingSetting.changeAccess == (byte) 0x0E) ? CommunicationType.Plain : CommunicationType.Enciphered;
            DESFireCommand cmd = new DESFireCommand((byte) 0x5F, new byte[] {
                (byte) fileNumber}, tx, comType, getCommandSet());
            // The response is always read in plain mode, whichever mode the command used.
            DESFireResponse rsp = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            this.transceive(cmd, rsp);
            rsp.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\0', 4144).intern());
        }
        catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Serializes the given settings for the change file settings command.
     */
    byte[] generateFileSettingsBitMapForChangeFileSettings(final FileSettings settings) {
        return FileSettings.toByteArray(settings);
    }

    /**
     * Builds and sends a create-file command. The command code comes from settings.type, and the
     * payload is data followed by the serialized settings. The concrete settings class must match
     * settings.type, or the casts below throw ClassCastException.
     */
    void createFileIntern(byte data[], FileSettings settings) {
        byte[] tx;
        int tempCmd;
        final String tag = decodeString(10, '\u0205', 78).intern();
        final String dataLabel = decodeString(37, '\0', 4179).intern();
        final String txLabel = decodeString(15, '\u875f', 4216).intern();

        // Works on a private copy, so the caller's array is never the one passed to append. A null
        // data array fails here, before anything is sent.
        data = Arrays.copyOf(data, data.length);

        switch (settings.type) {
        case DataStandard: {
            // Each file type has its own command code: 0xCD standard, 0xCB backup, 0xCC value,
            // 0xC0 cyclic record and 0xC1 linear record.
            tempCmd = 0xCD;
            // Standard and backup files share the DataFileSettings serialization. Only the command
            // byte differs.
            tx = mUtility.append(data, DataFileSettings.toByteArray((DataFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(DataFileSettings.toByteArray((DataFileSettings) settings)));
            final DataFileSettings local = (DataFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(43, '\0', 3165).intern() + local.fileSize
                    + decodeString(21, '\0', 3208).intern() + local.changeAccess
                    + decodeString(18, '\ubc18', 3229).intern() + local.readAccess
                    + decodeString(22, '\0', 3247).intern() + local.readWriteAccess
                    + decodeString(20, '\u84b2', 3269).intern() + local.writeAccess
                    + decodeString(20, '\u6364', 3289).intern() + local.comSettings.name());
            break;
        }
        case DataBackup: {
            tempCmd = 0xCB;
            tx = mUtility.append(data, DataFileSettings.toByteArray((DataFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(DataFileSettings.toByteArray((DataFileSettings) settings)));
            final DataFileSettings local = (DataFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(44, '\0', 4231).intern() + local.fileSize
                    + decodeString(22, '\0', 3357).intern() + local.changeAccess
                    + decodeString(19, '\0', 3379).intern() + local.readAccess
                    + decodeString(23, '\u2792', 3398).intern() + local.readWriteAccess
                    + decodeString(21, '\0', 3421).intern() + local.writeAccess
                    + decodeString(21, '\0', 3442).intern() + local.comSettings.name());
            break;
        }
        case Value: {
            tempCmd = 0xCC;
            tx = mUtility.append(data, ValueFileSettings.toByteArray((ValueFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel + mUtility.byteToHexString(ValueFileSettings.toByteArray((ValueFileSettings) settings)));
            final ValueFileSettings local = (ValueFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(45, '\0', 3463).intern() + local.lowerLimit
                    + decodeString(18, '\0', 3508).intern() + local.upperLimit
                    + decodeString(22, '\u6a96', 3526).intern() + local.changeAccess
                    + decodeString(19, '\ub722', 3548).intern() + local.readAccess
                    + decodeString(23, '\u15d0', 3567).intern() + local.readWriteAccess
                    + decodeString(21, '\u6522', 3590).intern() + local.writeAccess
                    + decodeString(21, '\0', 3611).intern() + local.comSettings.name());
            break;
        }
        case RecordCyclic: {
            tempCmd = 0xC0;
            // Cyclic and linear record files share the RecordFileSettings serialization. Only the
            // command byte differs.
            tx = mUtility.append(data, RecordFileSettings.toByteArray((RecordFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString(data) + txLabel
                    + mUtility.byteToHexString(RecordFileSettings.toByteArray((RecordFileSettings) settings)));
            final RecordFileSettings local = (RecordFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(55, '\u615c', 3632).intern() + local.maxNumberOfRecords
                    + decodeString(18, '\0', 3687).intern() + local.recordSize
                    + decodeString(23, '\u8336', 3705).intern() + local.currentNumberOfRecords
                    + decodeString(22, '\u0956', 4275).intern() + local.changeAccess
                    + decodeString(19, '\0', 3749).intern() + local.readAccess
                    + decodeString(23, '\0', 3768).intern() + local.readWriteAccess
                    + decodeString(22, '\u14d7', 4297).intern() + local.writeAccess
                    + decodeString(21, '\0', 3812).intern() + local.comSettings.name());
            break;
        }

        case RecordLinear: {
            tempCmd = 0xC1;
            tx = mUtility.append(data, RecordFileSettings.toByteArray((RecordFileSettings) settings));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, dataLabel + mUtility.byteToHexString((data)) + txLabel
                    + mUtility.byteToHexString(RecordFileSettings.toByteArray((RecordFileSettings) settings)));
            final RecordFileSettings local = (RecordFileSettings) settings;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(57, '\ue6d9', 4319).intern() + local.maxNumberOfRecords
                    + decodeString(18, '\u52da', 3888).intern() + local.recordSize
                    + decodeString(23, '\u5467', 3906).intern() + local.currentNumberOfRecords
                    + decodeString(22, '\u1eb0', 3929).intern() + local.changeAccess
                    + decodeString(19, '\u1249', 3951).intern() + local.readAccess
                    + decodeString(23, '\u7fc6', 3970).intern() + local.readWriteAccess
                    + decodeString(21, '\0', 3993).intern() + local.writeAccess
                    + decodeString(21, '\u4f79', 4014).intern() + local.comSettings.name());
            break;
        }
        default:
            // Reached for any type without a create command above, before anything is sent to the
            // card.
            throw new UsageException(decodeString(17, '\0', 4376).intern());
        }

        // The communication mode is looked up from the command code, and the response below uses
        // the same mode, so both sides of the exchange agree.
        final DESFireCommand cmd = new DESFireCommand((byte) tempCmd, tx, getCommandCommunicationMode((byte) tempCmd), getCommandSet());
        final DESFireResponse rsp = new DESFireResponse(getCommandCommunicationMode((byte) tempCmd), getCommandSet());
        transceive(cmd, rsp);
        // A card error surfaces here, after the exchange, so a file that is rejected is never
        // logged as created.
        rsp.invalidResponse();
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, tag, decodeString(33, '\u36e5', 4393).intern());
    }
	
	@Override
	public void createFile(int fileNo, DESFireFile.FileSettings fileSettings) {
		int counter = apduExchange + 43;
		flowCounter = counter % 128;
		try {
			if ((counter % 2) != 0) {
				// deliberately throws when reached
				((DESFireEV1) null).superHashCode();
			}
			if (fileSettings == null) {
				throw new UsageException(decodeString(38, '\0', 4426).intern());
			}

			// Only the low seven bits are range-checked, so 0x85 passes as file 5. The byte cast
			// below still sends the high bit.
			if((fileNo & 0x7F) > 31)
			{
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			
			final byte[] uid = new byte[1];
			uid[0] = (byte) fileNo;
			createFileIntern(uid, fileSettings);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = apduExchange + 27;
		flowCounter = counter % 128;
	}
	
	@Override
	public void createFile(int fileNo, byte[] isoFileId,
			DESFireFile.FileSettings fileSettings) {
		int counter = apduExchange + 35;
		flowCounter = counter % 128;
		try {
			if((counter % 2) != 0) {
				// deliberately throws when reached
				int trap = 47 / 0;
			}
			// The payload is the file number followed by the first two isoFileId bytes. An id
			// shorter than two bytes fails at the copy and is reported as
			// InvalidResponseLengthException.
			if (isoFileId == null) {
				throw new UsageException(decodeString(42, '\u9cae', 4527).intern());
			}

			if (fileSettings == null) {
				throw new UsageException(decodeString(37, '\ue734', 4569).intern());
			}

			if ((fileNo & 0x7F) > 31) {
				throw new UsageException(
						decodeString(62, '\0', 4606).intern());
			}
			// A file created with an ISO id cannot be a Value file.
			if (fileSettings.type == DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(36, '\udd6f', 4668).intern());
			}
			byte[] uid = new byte[3];
			uid[0] = (byte) fileNo;
			uid[1] = isoFileId[0];
			uid[2] = isoFileId[1];

			createFileIntern(uid, fileSettings);
					
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = apduExchange + 49;
		flowCounter = counter % 128;
		if ((counter % 2) != 0) {
			// deliberately throws when reached
			int trap = 33 / 0;
		}
	}
	@Override
	public void deleteFile(int fileNo) {
		int counter = apduExchange + 73;
		flowCounter = counter % 128;
		try {
			boolean flag = (counter % 2) == 0;
			// When the counter is odd, (fileNo | 0x7C) is at least 124, so this check always
			// throws.
			if (flag ? (fileNo & 0x7F) > 31 : (fileNo | 0x7C) > 82) {
				throw new UsageException(
						decodeString(63, '\u00e1', 4464).intern());
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(32, '\0', 4704).intern() + fileNo);
			final byte[] recvBuffer = new byte[1];
			recvBuffer[0] = (byte) fileNo;

			// (byte) -33 is 0xDF. The same code picks the communication mode for both the command
			// and the response.
			final DESFireCommand op = new DESFireCommand(
					(byte) -33,
					recvBuffer, getCommandCommunicationMode(
							(byte) -33), getCommandSet());
			final DESFireResponse resp = new DESFireResponse(
					getCommandCommunicationMode(
							(byte) -33), getCommandSet());

			transceive(op, resp);

			resp.invalidResponse();
			
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(26, '\0', 4736).intern());
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = flowCounter + 109;
		apduExchange = counter % 128;
	}	

	private byte[] readDataHelper(int fileNo, int offset, int length) {
		
		int counter = apduExchange + 119;
		flowCounter = counter % 128;
		
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if ((counter % 2) != 0) {
				// deliberately throws when reached
				((DESFireEV1) null).superHashCode();
			}
			
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}

			// Reads accept DataBackup, DataStandard and TransactionMac files. Any other type is
			// rejected.
			if (fileSettings.type != DESFireFile.FileType.DataBackup) {
				counter = apduExchange + 51;
				flowCounter = counter % 128;
				if ((counter % 2) != 0) {
					// deliberately throws when reached
					int trap = ((Object[]) null).length;
				}
				if ((fileSettings.type != DESFireFile.FileType.DataStandard) && (fileSettings.type != DESFireFile.FileType.TransactionMac)) {
					throw new UsageException(decodeString(24, '\u070a', 4762).intern()); 
				}
			}

			// Only data files are cast to DataFileSettings. A TransactionMac file passes 0 as its
			// size, so a zero-length read leaves the response length open.
			if(fileSettings.type != DESFireFile.FileType.TransactionMac){
				DESFireFile.DataFileSettings dataFileSettings = (DESFireFile.DataFileSettings) fileSettings;
				return readData(fileNo, offset, length, getCorrectCommunicationSettingsApplied(fileSettings, (byte) -67),
						dataFileSettings.fileSize);
			}
			counter = flowCounter + 21;
			apduExchange = counter % 128;
			return readData(fileNo, offset, length, getCorrectCommunicationSettingsApplied(fileSettings, (byte) -67), 0);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}
	
	@Override
	public byte[] readData(int fileNo, int offset, int length) {
		// An analytics event is sent for EV1 and EV2 cards only. Other card types read with no
		// event.
		boolean false_var = (mType == CardType.DESFireEV1) ? true : false;
		if (false_var) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uc381', 4786).intern());
			int counter = apduExchange + 115;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			int counter = apduExchange + 77;
			flowCounter = counter % 128;
			if ((counter % 2) != 0) {
				AnalyticsTracker.getInstance().sendEvent(decodeString(91, '\uacfb', 17302).intern());
			} else {
				AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\uacfb', 4851).intern());
			}
		}
		return readDataHelper(fileNo, offset, length);
	}	

	byte getProperFrameCommand(byte base_cmd) {
		int counter = apduExchange + 9;
		flowCounter = counter % 128;
	
		// The command byte is returned unchanged. The only other effects are the counter updates
		// and the trap branch.
		byte useFrameCmd = base_cmd;
		if((counter % 2) != 0) {
			// deliberately throws when reached
			((DESFireEV1) null).superHashCode();
		}

		counter = flowCounter + 95;
		apduExchange = counter % 128;
		
		return useFrameCmd;
	}


	@Override
	public byte[] readData(int fileNo, int offset, int length, CommunicationType commMode, int fileSize) {
		try {
			if((fileNo & 0x7F) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern()); 
			} 
			
			// Negative offsets and lengths get the same message. Both values travel as 3-byte
			// fields.
			if(offset < 0) {
				throw new UsageException(decodeString(29, '\ub143', 4916).intern()); 
			}
	
			if(length < 0) {
				throw new UsageException(decodeString(29, '\ub143', 4916).intern()); 
			}
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(30, '\uafb6', 4945).intern() + fileNo + decodeString(9, '\0', 4975).intern() + offset + decodeString(9, '\u787d', 4984).intern() + length + decodeString(20, '\0', 4993).intern() + commMode.name());
	
			final byte[] uid = CustomModules.getUtility().append(new byte[][] { { (byte) fileNo },
					mUtility.intToBytes(offset, 3), mUtility.intToBytes(length, 3) });
	
			/************* Data to be sent FIle no,offset,length,***********************/
			final DESFireCommand command = new DESFireCommand(
					getProperFrameCommand((byte) -67),
					uid,getCommunicationTypeForReadDataAndRecordsCommands(commMode),getCommandSet());

			// The command converts commMode for read commands, but the response below uses
			// commMode exactly as given.
			command.setExpectedDataLength(length);
			final DESFireResponse resp = new DESFireResponse(commMode,getCommandSet());
			
			// A length of 0 reads to the end of the file. For fileSize 32 and offset 10, the
			// response expects 22 bytes.
			if(length == 0) {
				int counter = flowCounter + 65;
				apduExchange = counter % 128;
				if ((counter % 2) == 0) {
					// deliberately throws when reached
					((DESFireEV1) null).superHashCode();
				}
				if (fileSize == 0) {
					counter = apduExchange + 117;
					flowCounter = counter % 128;
					// With no known size, -1 leaves the response length open. METHOD2 padding is
					// then used to find where the data ends.
					resp.setExpectedDataLength(-1);
					resp.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
					if ((counter % 2) != 0) {
						// deliberately throws when reached
						int trap = 94 / 0;
					}
				} else {
					counter = flowCounter + 33;
					apduExchange = counter % 128;
					resp.setExpectedDataLength(fileSize - offset);
					resp.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
				}
			} else {
				resp.setExpectedDataLength(length);
			}
			
			transceive(command, resp);

			resp.invalidResponse();

			byte[] responseInBytes = resp.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(17, '\uaad2', 5013).intern() + mUtility.byteToHexString(responseInBytes));
			return responseInBytes;
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}		
	}

	@Override
	public void writeData(int fileNo, int offset, byte[] data,
			CommunicationType commMode) {
		int counter = apduExchange + 93;
		flowCounter = counter % 128;
		try {

			// Null data and empty data are checked before the file number, which decides which
			// UsageException a caller sees first.
			if(data == null) {
				throw new UsageException(decodeString(23, '\0', 5030).intern()); 
			}
	
			if(data.length == 0) {
				throw new UsageException(decodeString(40, '\0', 5053).intern()); 
			}
	
			if((fileNo & 0x7F) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern()); 
			}
			
			if(offset < 0) {
				throw new UsageException(decodeString(40, '\0', 5093).intern()); 
			}
	
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(31, '\0', 5133).intern() + fileNo + decodeString(9, '\0', 4975).intern() + offset + decodeString(7, '\0', 5164).intern() + mUtility.byteToHexString(data) + decodeString(20, '\0', 4993).intern() + commMode.name());
			
			final byte[] uid = CustomModules.getUtility().append(new byte[][] { { (byte) fileNo },
					mUtility.intToBytes(offset, 3), mUtility.intToBytes(data.length, 3) });
	
			// (byte) 61 is 0x3D. The header is the file number, a 3-byte offset and a 3-byte data
			// length, and commMode applies to the data.
			final DESFireCommand command = new DESFireCommand(getProperFrameCommand((byte) 61),uid, data, commMode,getCommandSet());
			// The reply to a write is always parsed as Plain, whatever commMode the data was sent
			// with.
			final DESFireResponse resp = new DESFireResponse(CommunicationType.Plain,getCommandSet());
			transceive(command, resp);
			resp.invalidResponse();

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,decodeString(10, '\u0205', 78).intern(),decodeString(25, '\0', 5171).intern());
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
		counter = flowCounter + 123;
		apduExchange = counter % 128;
		if((counter % 2) == 0){
			// deliberately throws when reached
			int trap = ((Object[]) null).length;
		}
	}
	
	private void writeDataHelper(int fileNo, int offset, byte[] data) {

		int counter = flowCounter + 111;
		apduExchange = counter % 128;
		
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}

			// Writes accept only DataBackup and DataStandard files. Unlike reads, TransactionMac
			// is rejected.
			if (fileSettings.type != DESFireFile.FileType.DataBackup) {
				counter = flowCounter + 27;
				apduExchange = counter % 128;
				if ((counter % 2) == 0) {
					// deliberately throws when reached
					int trap = 16 / 0;
				}
				if (fileSettings.type != DESFireFile.FileType.DataStandard) {
					throw new UsageException(decodeString(42, '\u0a45', 5196).intern()); 
				}
			}

			// The mode comes from the file's own settings for command 0x3D, so callers of this
			// path never pick it.
			IDESFireEV1.CommunicationType commMode = getCorrectCommunicationSettingsApplied(fileSettings,(byte) 61);
			
			writeData(fileNo, offset, data, commMode);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}	
		
	@Override
	public void writeData(int fileNo, int offset, byte[] data) {
		boolean isES1Card = (mType == CardType.DESFireEV1) ? true : false;
		if (isES1Card) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 5238).intern());
		} else {
			if (mType == CardType.DESFireEV2) {
				int counter = flowCounter + 17;
				apduExchange = counter % 128;
				if ((counter % 2) != 0) {
					AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\0', 5304).intern());
				} else {
					AnalyticsTracker.getInstance().sendEvent(decodeString(91, '\0', 28388).intern());
				}
			}
		}
		writeDataHelper(fileNo, offset, data);

		int counter = apduExchange + 83;
		flowCounter = counter % 128;
	}	

	@Override
	public int getValue(int fileNo) {
		int counter = flowCounter + 31;
		apduExchange = counter % 128;
		if ((counter % 2) == 0) {
			// deliberately throws when reached
			int trap = 87 / 0;
		}
		boolean isES1Card = (mType == CardType.DESFireEV1) ? true : false;
		if (isES1Card) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\udb66', 5370).intern());
			counter = flowCounter + 25;
			apduExchange = counter % 128;
		}

		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if(fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern()); 
			}
		
			// Only Value files can be read with this method.
			if (fileSettings.type != DESFireFile.FileType.Value) {
			  throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
		
			// The mode comes from the file settings for (byte) 108, which is 0x6C, before the call
			// is handed on to the overload that takes an explicit mode.
			IDESFireEV1.CommunicationType commMode = getCorrectCommunicationSettingsApplied(fileSettings,(byte) 108);

			return getValue(fileNo, commMode);
		} catch(ArrayIndexOutOfBoundsException aie) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern()); 
		}
	}

	/**
	 * "Get Value" command: retrieves the value held in a value file.
	 * 
	 * @param fileNo
	 *            File identifier number.
	 * @param comType
	 *            {@link CommunicationType} of the response.
	 * @return the value read from the file.
	 */
	@Override
	public int getValue(int fileNo, CommunicationType comType) {
		int counter = apduExchange + 1;
		flowCounter = counter % 128;
		int branch = counter % 2 != 0 ? 94 : 10;

		byte[] commandToSend = null;
		int value;

		try {
			if (branch != 94 ? (fileNo & 0x7f) > 31 : (fileNo & 0x5e) > 98) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(30, '\0', 5479).intern() + fileNo
							+ decodeString(20, '\0', 4993).intern() + comType.name());

			commandToSend = new byte[]{(byte)fileNo};
			cmd = new DESFireCommand((byte) 108, commandToSend,
					CommunicationType.Plain, getCommandSet());
			// The command goes out plain. Here comType only governs how the response carrying the
			// value is read.
			DESFireResponse response = new DESFireResponse(comType,getCommandSet());

			// Exactly 4 data bytes are expected, which is the width bytesToInt turns into the
			// returned int.
			response.setExpectedDataLength(4);

			transceive(cmd, response);

			response.invalidResponse();
			byte[] data = response.getData();

			value = mUtility.bytesToInt(data);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(17, '\u6967', 5509).intern() + value);
		} catch (ArrayIndexOutOfBoundsException e) {

			// An index past the end of a short response array is reported as
			// InvalidResponseLengthException instead of a raw array error.
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		int after = flowCounter + 15;
		apduExchange = after % 128;
		return value;
	}

	/**
	 * Credits the value file with the specified value, using the communication
	 * settings of the file.
	 * 
	 * @param fileNo
	 *            File identifier number.
	 * @param value
	 *            The value to credit.
	 */
	@Override
	public void credit(int fileNo, int value) {
		int counter = apduExchange + 89;
		flowCounter = counter % 128;
		
		// Only EV1 and EV2 card types send an analytics event; any other mType goes straight to
		// validation.
		if(mType!=CardType.DESFireEV1)
		{
			if(mType==CardType.DESFireEV2)
			{
				int step = flowCounter + 19;
				apduExchange = step % 128;
				AnalyticsTracker tracker;
				String event;
				if (step % 2 == 0) {
					tracker = AnalyticsTracker.getInstance();
					event = decodeString(34, '\ub545', 4526);
				} else {
					tracker = AnalyticsTracker.getInstance();
					event = decodeString(63, '\ub545', 5589);
				}
				tracker.sendEvent(event.intern());
				int after = apduExchange + 71;
				flowCounter = after % 128;
			}
		}
		else
		{
			int step = apduExchange + 55;
			flowCounter = step % 128;
			AnalyticsTracker tracker;
			String event;
			if (step % 2 == 0) {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(63, '\u918c', 5526);
			} else {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(50, '\u918c', 31659);
			}
			tracker.sendEvent(event.intern());
		}
			 
		try {
            // Only the low 7 bits are range-checked, but the whole low byte is sent. For example,
            // 40 is refused, while 0x85 passes as 5 and still goes out as 0x85.
            if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			// Zero is accepted. A negative amount is refused before the file settings are read.
			if (value < 0) {
				throw new UsageException(decodeString(56, '\0', 5652).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			// A missing file or a file that is not a value file is refused here, before any credit
			// command is built.
			if (fileSettings.type != DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(44, '\u226b', 5708).intern());
			}
			// Byte 12 is the same command code the three-argument overload sends, so the settings
			// are chosen for that command. Keep the two in step.
			credit(fileNo, value, getCorrectCommunicationSettingsApplied(
					fileSettings, (byte) 12));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void credit(int fileNo, int value, CommunicationType comType) {
		int counter = apduExchange + 91;
		flowCounter = counter % 128;
		try {
			// The overloads check the amount before the file number, and the wrappers check in the
			// reverse order. So a call that is wrong in both ways reports a different message
			// depending on the entry point.
			if (value < 0) {
				throw new UsageException(decodeString(56, '\0', 5652).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(28, '\0', 5752).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			// A non-negative int always fits the 4-byte field; for example, 100 becomes four bytes
			// with the sign bit clear.
			byte value_array[] = mUtility.intToBytes(value, 4);
			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};
			// For credit, debit and limited credit, comType protects the outgoing data and the
			// response is read plain. This is the reverse of getValue.
			cmd = new DESFireCommand((byte) 12, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(22, '\uda4a', 5788).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = apduExchange + 89;
		flowCounter = after % 128;
	}

	@Override
	public void debit(int fileNo, int value, CommunicationType comType) {
		
		int counter = apduExchange + 25;
		flowCounter = counter % 128;
		try {
			if (value < 0) {
				throw new UsageException(decodeString(55, '\u473c', 5810).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(27, '\u6829', 5865).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			byte value_array[] = mUtility.intToBytes(value, 4);

			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};		
			// (byte) -36 is 0xDC. The two-argument debit passes the same byte when choosing the
			// communication settings.
			cmd = new DESFireCommand((byte) -36, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain,getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(18, '\0', 5892).intern());
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = flowCounter + 93;
		apduExchange = after % 128;
		
		if (after % 2 == 0) {
			try {
				int length = ((Object[]) null).length;
			} catch (final Throwable a) {
				throw a;
			}
		}
	}

	@Override
	public void debit(int fileNo, int value) {
		int counter = apduExchange + 87;
		flowCounter = counter % 128;
		
		// EV1 sends one fixed event, EV2 picks one of two, and other card types send none.
		if(mType==CardType.DESFireEV1)
         {
			int step = flowCounter + 13;
			apduExchange = step % 128;
			
		    AnalyticsTracker.getInstance().sendEvent(decodeString(61, '\ua6b7', 5910).intern());
	     }
		  else if(mType==CardType.DESFireEV2)
		 {
			int step = flowCounter + 7;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			int length;
			int offset;
			if (step % 2 == 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 36;
				offset = 7800;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 61;
				offset = 5971;
			}
	    	tracker.sendEvent(decodeString(length, '\ud61e', offset).intern());
		 }
		
		try {
            if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			if (value < 0) {
				throw new UsageException(decodeString(55, '\u473c', 5810).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			if (fileSettings.type != DESFireFile.FileType.Value) {
				// This wrong-type message differs from the one credit uses for the same condition.
				throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
			debit(fileNo, value, getCorrectCommunicationSettingsApplied(
					fileSettings, (byte) -36));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void limitedCredit(int fileNo, int value, CommunicationType comType) {
		int counter = apduExchange + 19;
		flowCounter = counter % 128;
		
		try {
			if (value < 0) {
				throw new UsageException(decodeString(63, '\0', 6032).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(35, '\u503c', 6095).intern() + fileNo
							+ decodeString(8, '\0', 5780).intern() + value
							+ decodeString(20, '\0', 4993).intern() + comType.name());
			byte value_array[] = mUtility.intToBytes(value, 4);
			byte[] commandToSend = null;
			
			commandToSend = new byte[]{(byte)fileNo};
		
			cmd = new DESFireCommand((byte) 28, commandToSend,
					value_array, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(26, '\u6b65', 6130).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		
		int after = flowCounter + 115;
		apduExchange = after % 128;
	}

	@Override
	public void limitedCredit(int fileNo, int value) {
		int counter = apduExchange + 1;
		flowCounter = counter % 128;
		
		if(mType==CardType.DESFireEV1)
         {
			int step = flowCounter + 5;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			String event;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(70, '\u4f49', 6156);
			} else {
				tracker = AnalyticsTracker.getInstance();
				event = decodeString(125, '\u4f49', 5403);
			}
		    tracker.sendEvent(event.intern());
	     }
		  else if(mType==CardType.DESFireEV2)
		 {
			int step = flowCounter + 77;
			apduExchange = step % 128;
			
	    	AnalyticsTracker.getInstance().sendEvent(decodeString(70, '\0', 6226).intern());
		 }
		
		try {
			// This file-number message differs from the one the three-argument overload uses for
			// the same check.
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(
						decodeString(62, '\0', 6296).intern());
			}
			if (value < 0) {
				throw new UsageException(decodeString(63, '\0', 6032).intern());
			}
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			if (fileSettings.type != DESFireFile.FileType.Value) {
				throw new UsageException(decodeString(44, '\0', 5435).intern());
			}
			// Byte 28 matches the command code the three-argument overload sends.
			limitedCredit(fileNo, value, getCorrectCommunicationSettingsApplied(fileSettings, (byte) 28));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] recordData,
			CommunicationType comType) {
		int counter = apduExchange + 77;
		flowCounter = counter % 128;
		
		try {
			if (counter % 2 != 0) {
				// deliberate fault injected by the flow obfuscation
				int fault = 50 / 0;
			}
			// Null and empty record data are both refused, before the file number or offset are
			// checked.
			if (recordData == null) {
				throw new UsageException(decodeString(23, '\0', 5030).intern());
			}
			if (recordData.length == 0) {
				throw new UsageException(decodeString(39, '\ua575', 6358).intern());
			}
			if ((fileNo & 0x7f) > 31) {
				throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
			}
			// An offset of zero is accepted; only negative offsets are refused.
			if (offset < 0) {
				throw new UsageException(decodeString(48, '\0', 6397).intern());
			}
			DESFireCommand cmd = null;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(33, '\u737f', 6445).intern() + fileNo
							+ decodeString(17, '\ue9d4', 6478).intern() + offset
							+ decodeString(7, '\0', 5164).intern()
							+ mUtility.byteToHexString(recordData)
							+ decodeString(20, '\0', 4993).intern() + comType.name());

			// The header is the file byte, a 3-byte offset and a 3-byte length, followed by the
			// record bytes. For example, file 3, offset 10 and a 5-byte record give 1 + 3 + 3 = 7
			// header bytes and 5 data bytes.
			cmd = new DESFireCommand(getProperFrameCommand((byte) 59),
					CustomModules.getUtility().append(new byte[][] { { (byte)fileNo },
							mUtility.intToBytes(offset, 3),
							mUtility.intToBytes(recordData.length, 3) }),
					recordData, comType, getCommandSet());
			DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(cmd, response);
			response.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(27, '\u79d0', 6495).intern());
		} catch (ArrayIndexOutOfBoundsException e) {

			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		int after = flowCounter + 91;
		apduExchange = after % 128;
		
		if (after % 2 == 0) {
			try {
				((DESFireEV1) null).superHashCode();
			} catch (final Throwable a) {
				throw a;
			}
		}
	}

	@Override
	public void writeRecord(int fileNo, int offset, byte[] recordData) {
		
		int counter = apduExchange + 63;
		flowCounter = counter % 128;

		if(mType==CardType.DESFireEV1)
        {
			int step = apduExchange + 79;
			flowCounter = step % 128;
			AnalyticsTracker tracker;
			int length;
			int eventOffset;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 77;
				eventOffset = 18249;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 68;
				eventOffset = 6522;
			}
		   tracker.sendEvent(decodeString(length, '\ua1ba', eventOffset).intern());
	    }
		 else if(mType==CardType.DESFireEV2)
		{
			int step = flowCounter + 93;
			apduExchange = step % 128;
			AnalyticsTracker tracker;
			int length;
			int eventOffset;
			if (step % 2 != 0) {
				tracker = AnalyticsTracker.getInstance();
				length = 68;
				eventOffset = 6590;
			} else {
				tracker = AnalyticsTracker.getInstance();
				length = 15;
				eventOffset = 24502;
			}
		   tracker.sendEvent(decodeString(length, '\u4c2c', eventOffset).intern());
			int after = apduExchange + 73;
			flowCounter = after % 128;
	    }
	    	
		try {
			DESFireFile.FileSettings fileSettings = getFileSettings(fileNo);
			if (fileSettings == null) {
				throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
			}
			// Cyclic and linear record files are accepted and every other type is refused. The
			// file number is not range-checked here; that happens in the four-argument overload,
			// after the file settings have already been read.
			if (fileSettings.type != DESFireFile.FileType.RecordCyclic) {
				int step = apduExchange + 85;
				flowCounter = step % 128;
				if (step % 2 != 0) {
					// deliberate fault injected by the flow obfuscation
					int fault = 50 / 0;
				}
				if (fileSettings.type != DESFireFile.FileType.RecordLinear) {
					throw new UsageException(
							decodeString(45, '\0', 6658).intern());
				}
			}
			// Byte 59 is the same command code the four-argument overload passes to
			// getProperFrameCommand. Keep the two in step.
			writeRecord(
					fileNo,
					offset,
					recordData,
					getCorrectCommunicationSettingsApplied(fileSettings,
						(byte) 59));
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}
    /**
     * Method processes Read Records command for Desfire EV1 card and returns data read from card.
     * <br><br>
     * Set the expected response length to read the data
     *
     */
    @Override
    public byte[] readRecords(int fileNo, int startingRecordNo, int numberOfRecords, int recordSize, CommunicationType commSett, int expectedDataLength){
        if((fileNo & 0x7F) > 0x1F  ){
            throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
        }
        if(startingRecordNo < 0){
            throw new UsageException(decodeString(29, '\uadba', 6703).intern());
        }
        if(numberOfRecords < 0){
            throw new UsageException(decodeString(29, '\uadba', 6703).intern());
        }
        /**
         * Format to send ReadRecord
         * Field  | Length
         * FileNo | 1 byte
         * first record no | 3 bytes
         * number of records | 3 bytes
         */

        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(33, '\u5f51', 6732).intern() + fileNo + decodeString(16, '\0', 6765).intern() +
                    startingRecordNo + decodeString(14, '\u6975', 6781).intern() +
                    numberOfRecords + decodeString(13, '\0', 6795).intern() +
                    recordSize + decodeString(20, '\0', 4993).intern() +
                    commSett.name() + decodeString(12, '\0', 6808).intern() +
                    expectedDataLength);

            /* Prepare apdu command */
            DESFireCommand command = new DESFireCommand(getProperFrameCommand((byte) 0xBB),
                    CustomModules.getUtility().append(new byte[][]{
                    (new byte[]{ (byte) fileNo }),
                    mUtility.intToBytes(startingRecordNo, 3),
                    mUtility.intToBytes(numberOfRecords, 3) }),
                    getCommunicationTypeForReadDataAndRecordsCommands(commSett), getCommandSet());

            //Add check for all special case
            if((startingRecordNo == 0) && (numberOfRecords == 0)){
                command.setExpectedDataLength(expectedDataLength);
            }
            else if (numberOfRecords == 0) {
                command.setExpectedDataLength(expectedDataLength - (startingRecordNo * recordSize));
            }
            else{
                command.setExpectedDataLength(numberOfRecords*recordSize);
            }
            DESFireResponse response = new DESFireResponse(commSett,getCommandSet());
            if((startingRecordNo == 0) && (numberOfRecords == 0)){
                response.setExpectedDataLength(expectedDataLength);
                response.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
            }
            else if(numberOfRecords == 0) {
                response.setExpectedDataLength(expectedDataLength - (startingRecordNo * recordSize));
                response.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
            }
            else{
                response.setExpectedDataLength(numberOfRecords * recordSize);
            }

            transceive(command,response);
            response.invalidResponse();
            byte[] data = response.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(20, '\u6652', 6820).intern() + mUtility.byteToHexString(data));

            return data;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Returns the communication type used for the Read Data and Read Records commands.
     * @param commSett current configured comm. settings
     * @return always plain communication.
     */
    IDESFireEV1.CommunicationType getCommunicationTypeForReadDataAndRecordsCommands(IDESFireEV1.CommunicationType commSett) {
        return IDESFireEV1.CommunicationType.Plain;
    }

    /**
     * Method processes Read Records command for Desfire EV1 card and returns data read from card.
     *
     */
    @Override
    public byte[] readRecords(int fileNumber, int startingRecordNumber, int numberOfRecords){
        DESFireFile.RecordFileSettings fileSett;
        if (mType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\0', 6840).intern());
        } else if (mType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(68, '\u49fe', 6908).intern());
        }
        try {
            // Get file settings
            DESFireFile.FileSettings curFileSett = getFileSettings(fileNumber);

            if(curFileSett == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            }

            if(curFileSett.type != DESFireFile.FileType.RecordCyclic &&
                    curFileSett.type != DESFireFile.FileType.RecordLinear   ){
                throw new UsageException(decodeString(45, '\uda09', 6976).intern());
            }

            fileSett = (DESFireFile.RecordFileSettings) curFileSett;

            IDESFireEV1.CommunicationType	commSett = getCorrectCommunicationSettingsApplied(curFileSett, (byte)0xBB);
            return readRecords(fileNumber,startingRecordNumber,numberOfRecords, fileSett.recordSize,commSett, fileSett.currentNumberOfRecords * fileSett.recordSize);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes Clear Record File command for Desfire EV1 card
     *
     */
    @Override
    public void clearRecordFile(int fileNumber){

        try {
            // Get file settings
            DESFireFile.FileSettings curFileSett = getFileSettings(fileNumber);

            if(curFileSett == null){
                throw new UsageException(decodeString(29, '\u78e6', 4059).intern());
            }

            if(curFileSett.type != DESFireFile.FileType.RecordCyclic &&
                    curFileSett.type != DESFireFile.FileType.RecordLinear   ){
                throw new UsageException(decodeString(45, '\0', 6658).intern());
            }

            IDESFireEV1.CommunicationType	commSett = getCorrectCommunicationSettingsApplied(curFileSett, (byte)0xEB);
            clearRecordFile(fileNumber, commSett);
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes Clear Record File command for Desfire EV1 card with the given communication type
     *
     */
    @Override
    public void clearRecordFile(int fileNumber, CommunicationType commSett){
        try {
            if((fileNumber & 0x7F) > 0x1F){
                throw new UsageException(decodeString(63, '\u00e1', 4464).intern());
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(37, '\0', 7021).intern() + fileNumber +
                    decodeString(20, '\0', 4993).intern() + commSett.name());

            DESFireCommand command = new DESFireCommand((byte) 0xEB, new byte[]{ (byte) fileNumber },
                    getCommunicationTypeForReadDataAndRecordsCommands(commSett), getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());

            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(31, '\u1efc', 7058).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /*******************************	Transaction Management	*************************************/

    /**
     * Method processes CommitTransaction command for Desfire EV1 card
     *
     */
    @Override
    public void commitTransaction(){

        if(this.mType == CardType.DESFireEV1) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(74, '\0', 7089).intern());
        }

        try {
            DESFireCommand command = new DESFireCommand((byte)0xC7,
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain,getCommandSet());

            transceive(command,response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(33, '\0', 7163).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * Method processes AbortTransaction command for Desfire EV1 card
     *
     */
    @Override
    public void abortTransaction(){
        try {
            DESFireCommand command = new DESFireCommand((byte) 0xA7,
                    IDESFireEV1.CommunicationType.Plain, getCommandSet());

            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());

            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(32, '\0', 7196).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**********************************File handling : Start***********************************/

    /** This command enables to select an Elementary File directly by providing the FID.
     *
     */
    @Override
    public void isoSelectFileEFunderDF(byte[] mFileId)
    {
        final String TAG = decodeString(10, '\u0205', 78).intern();

        try {
            if(getCommandSet() != IDESFireEV1.CommandSet.ISO){
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            if(mFileId == null){
                throw new UsageException(decodeString(36, '\u73f6', 7262).intern());
            }

			/*
			INS = A4
			P1 = Select Mode = 00
			P2 = 0C
			Lc = Length of file ID
			Data = File ID (byte order reversed)
			 */

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(43, '\0', 7298).intern()
                    + mUtility.byteToHexString(mFileId));
            byte[] command = new byte[5];
            command[1] = (byte) 0xA4;
            command[3] = (byte) 0x0C;

            if(mFileId.length != 0){
                command[4] = (byte) mFileId.length;
            }
            byte[] sendBuffer = mUtility.append(new byte[][] { command, mUtility.reverseBytes(mFileId) });

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG,TAG,decodeString(17, '\ud1cb', 7341).intern() + mUtility.byteToHexString(mUtility.reverseBytes(mFileId)));
            /*finally sending the command to the card*/

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(sendBuffer));

            byte[] response = modulesObj.getTransceive().apduExchange(sendBuffer);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(response));
            DESFireUtil.invalidResponseISO(response);

            mSelectedApplication = -1;
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(38, '\uafac', 7358).intern());

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }
    /**
     * This command enables to select the Master File.
     *
     */
    @Override
    public void isoSelectMasterFile()
    {
        final String TAG = decodeString(10, '\u0205', 78).intern();

        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(44, '\0', 7396).intern()
                    + mUtility.byteToHexString(new byte[] {}));
            /*
			 * Finally sending the command to the card
			 */
            byte[] response = modulesObj.getTransceive().apduExchange(new byte[] {});

            DESFireUtil.invalidResponseISO(response);
            mSelectedApplication = 0;
            mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
            mCurrentAuth = AuthType.Native;
            mIsAuthenticated = false;

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(35, '\ue902', 7440).intern());

        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    /**
     * This command enables to select any file
     *
     */
    @Override
    public void isoSelectFile(byte[] fileId, byte selectMode){
        final String TAG = decodeString(10, '\u0205', 78).intern();

        /* input precondition check */
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            if (fileId == null) {
                throw new UsageException(decodeString(32, '\u4b7a', 7475).intern());
            }

			/*
			INS = A4
			P1 = Select Mode
			P2 = 0C
			Lc = Length of file ID
			Data = File ID (byte order reversed unless select mode is 04)
			 */
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(33, '\0', 7507).intern()
                    + mUtility.byteToHexString(fileId)+ decodeString(19, '\0', 7540).intern()
                    + selectMode);
            byte[] command = new byte[] {0x00, (byte) 0xA4, selectMode, 0x0C, (byte) fileId.length};

            byte[] selFileId = fileId;
            if(selectMode != 0x04) {
                selFileId = mUtility.reverseBytes(fileId);
            }

            byte[] sendBuffer = mUtility.append(new byte[][] { command, selFileId });
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    decodeString(17, '\ud1cb', 7341).intern() + mUtility.byteToHexString(mUtility.reverseBytes(fileId)));
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(sendBuffer));

            byte[] response = modulesObj.getTransceive().apduExchange(sendBuffer);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, mUtility.byteToHexString(response));
            DESFireUtil.invalidResponseISO(response);
            if (response.length >= 2) {
                updateSelectedFileTypeAndAuthStatus(selectMode);
            }

            mSelectedApplication = -1;
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(29, '\u466f', 7559).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

	@Override
	public byte[] isoSelectFile(boolean PICC, byte selMode, boolean requestFCI, byte[] fileId) {
		int counter = apduExchange + 67;
		flowCounter = counter % 128;
		if (getCommandSet() != CommandSet.ISO) {
			throw new UsageException(decodeString(34, '\0', 7228).intern());
		} else if (fileId == null || fileId.length == 0) {
			throw new UsageException(decodeString(23, '\0', 5030).intern());
		}

		// The selected level and the application number are recorded before the card answers, so
		// they change even if the exchange fails.
		isPICCMasterApplicationSelected = PICC;
		if (isPICCMasterApplicationSelected) {
			counter = flowCounter + 21;
			apduExchange = counter % 128;
			mSelectedApplication = 0x00;
		} else
			mSelectedApplication = CustomModules.getUtility().bytesToInt(fileId);
		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					"" + decodeString(33, '\0', 7588).intern() + mUtility.byteToHexString(fileId)
							+ decodeString(19, '\0', 7540).intern() + selMode
							+ decodeString(14, '\u3ac7', 7621).intern() + requestFCI);
			byte requestFCIType;
			if (requestFCI) {
				counter = apduExchange + 53;
				flowCounter = counter % 128;
				// A P2 of 0x00 asks the card to return FCI data. A P2 of 0x0C asks for no response
				// data, and then the method returns null.
				requestFCIType = (byte) 0x00;
			} else {
				requestFCIType = (byte) 0x0C;
			}

			// Lc is the file ID length. The trailing 0x00 appended below is Le, which accepts
			// whatever length the card returns.
			byte[] header = new byte[] { (byte) 0x00, (byte) 0xA4, selMode, requestFCIType, (byte) fileId.length };
			byte[] fileIdData = fileId;
			// Only selection by DF name (P1 0x04) sends the ID unchanged. For other modes the ID
			// is reversed, so the caller passes it least significant byte first.
			if (selMode != (byte) 0x04) {
				fileIdData = mUtility.reverseBytes(fileId);
			} else {
				counter = apduExchange + 77;
				flowCounter = counter % 128;
				if (counter % 2 != 0) {
					((DESFireEV1) null).superHashCode();
				}
			}
			byte[] apdu = mUtility.append(new byte[][] { header, fileIdData, new byte[] { (byte) 0x00 } });

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					mUtility.byteToHexString(apdu));

			byte resp[] = modulesObj.getTransceive().apduExchange(apdu);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					mUtility.byteToHexString(resp));
			// This check runs before any state is touched, so a rejected select leaves the
			// authentication flags unchanged.
			DESFireUtil.invalidResponseISO(resp);
			if (requestFCIType == (byte) 0x00) {
				counter = flowCounter + 33;
				apduExchange = counter % 128;
				int minLength = (counter % 2 != 0) ? 2 : 4;
				if (resp.length >= minLength) {
					// Selecting at the PICC level always drops the session back to native and
					// unauthenticated.
					if (isPICCMasterApplicationSelected) {
						mIsAuthenticated = false;
						mCurrentAuth = AuthType.Native;
					} else {
						updateSelectedFileTypeAndAuthStatus(selMode);
					}
					// Drops the two-byte status word. A bare status word yields an empty array,
					// not null.
					byte[] output = Arrays.copyOfRange(resp, 0, resp.length - 2);
					counter = apduExchange + 115;
					flowCounter = counter % 128;
					return output;
				}
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(29, '\u466f', 7559).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		// Reached when no FCI was requested or the response was too short to use.
		return null;
	}

	void updateSelectedFileTypeAndAuthStatus(byte mode) {
		int counter = flowCounter + 15;
		apduExchange = counter % 128;
		if ((counter % 2) != 0) {
			// Each select steps MF to DF and DF to EF. EF stays EF.
			switch (mSelectedIsoFileType) {
			case MF:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
				break;
			case DF:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
				break;
			default:
				break;
			}

		} else {
			int selectedType = mSelectedIsoFileType.ordinal();
			((DESFireEV1) null).superHashCode();
			switch (selectedType) {
			case 0:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.DF;
				break;
			case 1:
				mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.EF;
				break;
			default:
				break;
			}
		}
		// Mode 0x02 keeps the current authentication. Mode 0x00 keeps it only once an EF is
		// reached. Any other mode resets the session to native and unauthenticated.
		if (mode != (byte) 0x02) {
			if (mode == (byte) 0x00) {
				counter = apduExchange + 3;
				flowCounter = counter % 128;
				if (counter % 2 != 0) {
					int trap = 87 / 0;
					if (mSelectedIsoFileType == DESFireConstants.SELECTED_ISO_FILE_TYPE.EF)
						return;
				} else if (mSelectedIsoFileType == DESFireConstants.SELECTED_ISO_FILE_TYPE.EF) {
					return;
				}
			}
			mCurrentAuth = AuthType.Native;
			mIsAuthenticated = false;
		}
	}

	private byte[] isoReadBinaryHelper(int offset, int readLength) {
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(35, '\0', 7635).intern()).append(offset)
							.append(decodeString(14, '\uf8f4', 7670).intern()).append(readLength).toString());
			// P1 bit 7 stays clear, so the offset is 15 bits across P1 and P2. For example, offset
			// 0x0123 gives P1 0x01 and P2 0x23. The length is cut to one byte, so 256 is sent as
			// 0x00.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB0, (byte) ((offset >> 8) & 0x7F), (byte) offset,
					(byte) readLength, CommunicationType.Plain);
			DESFireResponse RESP;
			int counter;
			// While authenticated, the card's reply is expected to carry a MAC.
			if (mIsAuthenticated) {
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
				counter = flowCounter + 105;
				apduExchange = counter % 128;
			} else {
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
				counter = apduExchange + 57;
				flowCounter = counter % 128;
			}
			RESP.setExpectedDataLength(readLength);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(22, '\0', 7684).intern())
							.append(mUtility.byteToHexString(data)).toString());
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public byte[] isoReadBinary(int offset, int readLength) {
		if (mType == CardType.DESFireEV1) {
			int counter = flowCounter + 71;
			apduExchange = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\u97cc', 7706).intern());
			counter = apduExchange + 83;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			int counter = flowCounter + 27;
			apduExchange = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\0', 7777).intern());
		}
		return isoReadBinaryHelper(offset, readLength);
	}

	@Override
	public byte[] isoReadBinary(byte[] fileId, int offset, int readLength) {
		int counter = flowCounter + 69;
		apduExchange = counter % 128;
		if ((counter % 2) == 0) {
			int trap = ((Object[]) null).length;
		}
		if (mType == CardType.DESFireEV1) {
			counter = apduExchange + 121;
			flowCounter = counter % 128;
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\u97cc', 7706).intern());
			counter = apduExchange + 101;
			flowCounter = counter % 128;
		} else if (mType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(71, '\0', 7777).intern());
		}
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			if (offset < 0)
				throw new UsageException(decodeString(34, '\0', 7848).intern());
			counter = apduExchange + 9;
			flowCounter = counter % 128;
			if (readLength <= 0)
				throw new UsageException(decodeString(34, '\0', 7848).intern());
			if (fileId == null)
				throw new UsageException(decodeString(26, '\0', 7882).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(32, '\0', 7908).intern())
							.append(mUtility.byteToHexString(fileId)).append(decodeString(9, '\0', 4975).intern())
							.append(offset).append(decodeString(14, '\uf8f4', 7670).intern())
							.append(readLength).toString());
			// The reversed ID's second byte supplies the short file identifier. A file ID shorter
			// than two bytes ends in InvalidResponseLengthException through the catch below.
			fileId = mUtility.reverseBytes(fileId);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(17, '\ud1cb', 7341).intern())
							.append(mUtility.byteToHexString(fileId)).toString());
			// P1 is 0x80 plus the 5-bit short file ID, leaving only P2 for the offset. Offsets
			// above 255 wrap, so offset 300 is sent as 0x2C.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB0, (byte) (0x80 | (0x1F & fileId[1])), (byte) offset,
					(byte) readLength, CommunicationType.Plain);
			DESFireResponse RESP;
			if (mIsAuthenticated) {
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
			} else {
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
				counter = apduExchange + 65;
				flowCounter = counter % 128;
			}
			RESP.setExpectedDataLength(readLength);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(22, '\0', 7684).intern())
							.append(mUtility.byteToHexString(data)).toString());
			counter = apduExchange + 111;
			flowCounter = counter % 128;
			if ((counter % 2) != 0) {
				int trap = 80 / 0;
			}
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public void isoUpdateBinary(byte[] fileId, int offset, byte[] data) {
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			else if (data == null)
				throw new UsageException(decodeString(23, '\u99fd', 7940).intern());
			else if (data.length > 55) {
				throw new UsageException(decodeString(49, '\u17ca', 7963).intern());
			} else if (offset < 0) {
				throw new UsageException(decodeString(31, '\0', 8012).intern());
			}

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(35, '\u4a6c', 8043).intern())
							.append(mUtility.byteToHexString(fileId)).append(decodeString(9, '\0', 4975).intern())
							.append(offset).append(decodeString(7, '\0', 5164).intern())
							.append(mUtility.byteToHexString(data)).toString());
			if (fileId != null) {
				fileId = mUtility.reverseBytes(fileId);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
						new StringBuilder().append(decodeString(17, '\ud1cb', 7341).intern())
								.append(mUtility.byteToHexString(fileId)).toString());
			}

			byte p1;
			int counter;
			// With a file ID, P1 carries the short file ID and the offset is limited to 8 bits.
			// With no file ID, the offset spans 15 bits as in the read helper.
			if (fileId != null) {
				p1 = (byte) (0x80 | (0x1F & fileId[1]));
				counter = apduExchange + 29;
				flowCounter = counter % 128;
			} else {
				counter = flowCounter + 83;
				apduExchange = counter % 128;
				p1 = (byte) ((byte) (offset >> 8) & (byte) 0x7F);
			}
			DESFireCommand CMD = new DESFireCommand((byte) 0xD6, p1, (byte) offset, data, CommunicationType.Plain);

			// The response is handled as plain even when the session is authenticated.
			DESFireResponse RESP = new DESFireResponse(CommunicationType.Plain, getCommandSet());
			transceive(CMD, RESP);
			RESP.invalidResponse();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(31, '\0', 8078).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	@Override
	public byte[] isoReadRecords(byte recordNo, byte recordOffset, int recordCount) {
		int counter = apduExchange + 3;
		flowCounter = counter % 128;
		if ((counter % 2) != 0) {
			((DESFireEV1) null).superHashCode();
		}
		if (mType == CardType.DESFireEV1) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\u2e73', 8109).intern());
		} else if (mType == CardType.DESFireEV2) {
			AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8181).intern());
		}
		try {
			if (getCommandSet() != CommandSet.ISO)
				throw new UsageException(decodeString(34, '\0', 7228).intern());
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(38, '\ue35d', 8253).intern()).append(recordNo)
							.append(decodeString(19, '\uf5fc', 8291).intern()).append(recordOffset)
							.append(decodeString(14, '\uf8f4', 7670).intern()).append(recordCount).toString());
			// Only negative counts are refused. A count of 0 is sent as Le 0x00, and counts above
			// 255 wrap when cast to a byte.
			if (recordCount < 0) {
				throw new UsageException(decodeString(52, '\0', 8310).intern());
			}
			// recordNo and recordOffset go straight into P1 and P2 without checks.
			DESFireCommand CMD = new DESFireCommand((byte) 0xB2, recordNo, recordOffset, (byte) recordCount,
					CommunicationType.Plain);
			DESFireResponse RESP;
			if (mIsAuthenticated)
				RESP = new DESFireResponse(CommunicationType.MACed, CommandSet.ISO);
			else
				RESP = new DESFireResponse(CommunicationType.Plain, CommandSet.ISO);
			RESP.setExpectedDataLength(recordCount);

			transceive(CMD, RESP);
			RESP.invalidResponse();
			byte[] data = RESP.getData();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					new StringBuilder().append(decodeString(23, '\0', 8362).intern())
							.append(mUtility.byteToHexString(data)).toString());
			counter = apduExchange + 31;
			flowCounter = counter % 128;
			return data;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

    @Override
    public void isoAppendRecord(byte fileId, byte offset, byte[] data) {
        int counter = apduExchange + 101;
        flowCounter = counter % 128;
        try {
            boolean isIso;
            if (counter % 2 == 0) {
                isIso = getCommandSet() == IDESFireEV1.CommandSet.ISO;
            } else {
                IDESFireEV1.CommandSet commandSet = getCommandSet();
                ((DESFireEV1) null).superHashCode();
                isIso = commandSet == IDESFireEV1.CommandSet.ISO;
            }
            // Append record is only allowed with the ISO command set.
            if (!isIso) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }
            if (data == null) {
                throw new UsageException(decodeString(19, '\u672f', 8385).intern());
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(47, '\u9a8a', 8404).intern() + offset + decodeString(7, '\0', 5164).intern()
                            + mUtility.byteToHexString(data));
            // ISO APPEND RECORD
            DESFireCommand command = new DESFireCommand((byte) -30, fileId, offset, data,
                    IDESFireEV1.CommunicationType.Plain);
            DESFireResponse response = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, response);
            response.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(32, '\0', 8451).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
        counter = apduExchange + 39;
        flowCounter = counter % 128;
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    final byte[] isoGetChallenge(int numBytes) {
        int counter = apduExchange + 59;
        flowCounter = counter % 128;
        byte[] ret;
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }
            if (numBytes <= 0) {
                throw new UsageException(decodeString(38, '\0', 8483).intern());
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(37, '\0', 8521).intern() + numBytes);
            // ISO GET CHALLENGE APDU
            byte[] response = modulesObj.getTransceive().apduExchange(new byte[]{0, -124, 0, 0, (byte) numBytes});
            DESFireUtil.invalidResponseISO(response);
            // This drops the two trailing status bytes after the status check. A request for 8
            // bytes answered with 10 bytes returns 8.
            ret = Arrays.copyOfRange(response, 0, response.length - 2);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    decodeString(24, '\0', 8558).intern() + mUtility.byteToHexString(ret));
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
        counter = apduExchange + 21;
        flowCounter = counter % 128;
        return ret;
    }

    private void isoAuthenticateHelper(int keyNo, KeyType keyType, IKeyData key) {
        final String TAG = decodeString(10, '\u0205', 78).intern();
        try {
            if (getCommandSet() != IDESFireEV1.CommandSet.ISO) {
                throw new UsageException(decodeString(34, '\0', 7228).intern());
            }

            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG,
                    decodeString(40, '\0', 8582).intern() + keyNo + decodeString(10, '\u5c7b', 8622).intern()
                            + keyType.name());

            if (key == null) {
                throw new UsageException(decodeString(44, '\u779c', 8632).intern());
            }
            // Key numbers run from 0 to 14, so keyNo & 0x0f below never changes the value.
            if (keyNo < 0 || keyNo > 0x0E) {
                throw new UsageException(decodeString(39, '\0', 8676).intern());
            }
            byte[] sessionKeys;
            int dataLen;
            // dataLen is the random length per side. sessionKeys is 24 bytes for every DES variant
            // and 16 for AES, and the IV length follows the cipher block size.
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                    sessionKeys = new byte[24];
                    mIV = new byte[8];
                    dataLen = 8;
                    break;
                case THREE_KEY_THREEDES:
                    sessionKeys = new byte[24];
                    mIV = new byte[8];
                    dataLen = 16;
                    break;
                case AES128:
                    sessionKeys = new byte[16];
                    mIV = new byte[16];
                    dataLen = 16;
                    break;
                default:
                    throw new UsageException(decodeString(24, '\0', 607).intern());
            }
            // The static key sits in sessionKey until the exchange succeeds. It is replaced by the
            // derived session key further down.
            sessionKey = key;
            byte[] randomA = mCrypto.generateRandom(dataLen);
            byte[] randomB = mCrypto.generateRandom(dataLen);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(19, '\udbd2', 8715).intern());
            // ISO GET CHALLENGE
            DESFireCommand command = new DESFireCommand((byte) -124, (byte) 0x00, (byte) 0x00, (byte) randomA.length,
                    IDESFireEV1.CommunicationType.Plain);
            DESFireResponse firstResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, firstResponse);
            firstResponse.invalidResponse();
            byte[] firstFrame = firstResponse.getData();
            byte[] firstPair = mUtility.concat(randomA, firstFrame);
            byte[] firstPairEncrypted = null;
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                case THREE_KEY_THREEDES:
                    firstPairEncrypted = tripleDes(firstPair, DESFireConstants.CipherMode.ENCRYPT);
                    break;
                case AES128:
                    firstPairEncrypted = aes(firstPair, DESFireConstants.CipherMode.ENCRYPT);
                    break;
            }
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(27, '\0', 8734).intern());
            if (firstPairEncrypted != null) {
                // ISO EXTERNAL AUTHENTICATE
                command = new DESFireCommand((byte) -126, (byte) 0x00,
                        (byte) (mSelectedApplication == 0 ? 0x00 : (byte) (keyNo & 0x0f) | 0x80),
                        firstPairEncrypted, IDESFireEV1.CommunicationType.Plain);
            }
            DESFireResponse secondResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(command, secondResponse);
            secondResponse.invalidResponse();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(27, '\0', 8761).intern());

            // ISO INTERNAL AUTHENTICATE
            DESFireCommand thirdCommand = new DESFireCommand((byte) -120, (byte) 0x00,
                    (byte) (mSelectedApplication == 0 ? 0x00 : (byte) (keyNo & 0x0f) | 0x80),
                    randomB, (byte) (dataLen * 2), IDESFireEV1.CommunicationType.Plain);
            DESFireResponse thirdResponse = new DESFireResponse(IDESFireEV1.CommunicationType.Plain, getCommandSet());
            transceive(thirdCommand, thirdResponse);
            thirdResponse.invalidResponse();
            // Now verify randomB and calculate session keys
            byte[] secondFrameA = null;
            switch (keyType) {
                case THREEDES:
                case TWO_KEY_THREEDES:
                case THREE_KEY_THREEDES:
                    secondFrameA = tripleDes(thirdResponse.getData(), DESFireConstants.CipherMode.DECRYPT);
                    break;
                case AES128:
                    secondFrameA = aes(thirdResponse.getData(), DESFireConstants.CipherMode.DECRYPT);
                    break;
            }
            // The decrypted reply holds two dataLen blocks: bytes 0 to dataLen-1 are the card's
            // response to randomA, the next dataLen bytes must echo randomB. For AES that is bytes
            // 0-15 and 16-31.
            byte[] tempRatt = Arrays.copyOfRange(secondFrameA, dataLen, (dataLen << 1));
            byte[] tempA_ = Arrays.copyOfRange(secondFrameA, 0, dataLen);

            // Instances of DESFireEV1PredictableChallenge skip the randomB echo check; every other
            // instance fails authentication on a mismatch.
            if (!(this instanceof DESFireEV1PredictableChallenge)) {
                if (!Arrays.equals(tempRatt, randomB)) {
                    modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(30, '\ue813', 8788).intern());
                    throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(36, '\0', 8818).intern());
                }
            }
            // Create a Key to store Session Keys, taking only first 4 bytes from A and 4 bytes of B.
            switch (keyType) {
                // Single DES builds one 8-byte key from randomA[0..3] and tempA_[0..3], then
                // repeats it, so all three 8-byte parts of the 24-byte key are equal.
                case THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 0, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 12, 4);
                    System.arraycopy(Arrays.copyOfRange(sessionKeys, 0, 8), 0, sessionKeys, 16, 8);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // Two-key 3DES uses randomA[0..3], tempA_[0..3], randomA[4..7] and tempA_[4..7],
                // then copies the first 8 bytes into bytes 16-23, so K3 equals K1.
                case TWO_KEY_THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 4, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 4, sessionKeys, 12, 4);
                    System.arraycopy(Arrays.copyOfRange(sessionKeys, 0, 8), 0, sessionKeys, 16, 8);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // Three-key 3DES takes 4-byte slices at offsets 0, 6 and 12 of both randoms,
                // filling all 24 bytes. This needs dataLen of 16.
                case THREE_KEY_THREEDES:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 6, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 6, sessionKeys, 12, 4);
                    System.arraycopy(randomA, 12, sessionKeys, 16, 4);
                    System.arraycopy(tempA_, 12, sessionKeys, 20, 4);
                    mCurrentAuth = IDESFireEV1.AuthType.ISO;
                    break;
                // AES uses randomA[0..3], tempA_[0..3], randomA[12..15] and tempA_[12..15], giving
                // the 16-byte session key.
                case AES128:
                    System.arraycopy(randomA, 0, sessionKeys, 0, 4);
                    System.arraycopy(tempA_, 0, sessionKeys, 4, 4);
                    System.arraycopy(randomA, 12, sessionKeys, 8, 4);
                    System.arraycopy(tempA_, 12, sessionKeys, 12, 4);
                    mCurrentAuth = IDESFireEV1.AuthType.AES;
                    break;
            }
            // Both the authenticated flag and the auth type are set only after the randomB check
            // passes; an exception leaves them unchanged.
            mIsAuthenticated = true;
            if (keyType == KeyType.AES128) {
                sessionKey = getmCbcAESCryptogram().getKeyInfo(sessionKeys);
            } else {
                sessionKey = getmECBdesCipher().getKeyInfo(sessionKeys);
            }
            // The IV is zeroed after key derivation, so the first secured command after
            // authentication starts from an all-zero IV.
            Arrays.fill(mIV, (byte) 0x00);
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(15, '\u27b3', 8854).intern());
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, TAG, decodeString(31, '\ubc95', 8869).intern());
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }

    @Override
    public void isoAuthenticate(int keyNo, KeyType keyType, IKeyData key) {
        int counter = apduExchange + 115;
        flowCounter = counter % 128;
        // Only EV1 and EV2 card types send an analytics event; authentication itself runs the same
        // way for every type.
        if (mType == CardType.DESFireEV1) {
            counter = flowCounter + 73;
            apduExchange = counter % 128;
            AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8900).intern());
            counter = apduExchange + 53;
            flowCounter = counter % 128;
        } else if (mType == CardType.DESFireEV2) {
            AnalyticsTracker.getInstance().sendEvent(decodeString(72, '\0', 8972).intern());
            counter = apduExchange + 89;
            flowCounter = counter % 128;
        }
        isoAuthenticateHelper(keyNo, keyType, key);
    }

    /**
     * The result is cached only once an NDEF file has been found. An invalid result causes a full
     * rescan on the next call.
     */
    private NativeNdefInfo getNativeNdefAppInfo() {
        int counter = flowCounter + 45;
        apduExchange = counter % 128;
        if (this.infoObj == null || !this.infoObj.isInfoValid) {
            this.infoObj = new NativeNdefInfo();
            List<Integer> list = new ArrayList<>();
            try {
                int[] tagApps = getApplicationIDs();
                for (int i = 1; i < tagApps.length; i++) {
                    counter = apduExchange + 107;
                    flowCounter = counter % 128;
                    boolean addAid = counter % 2 != 0 ? i + 2 == 0 : i % 3 == 0;
                    if (addAid) {
                        int[] aid = Arrays.copyOfRange(tagApps, i - 3, i);
                        list.add(Integer.valueOf(this.mUtility.bytesToInt(new byte[]{(byte) aid[0], (byte) aid[1],
                                (byte) aid[2]})));
                    }
                    counter = apduExchange + 27;
                    flowCounter = counter % 128;
                }
                // Each application is selected in turn, so the last one in the list stays selected
                // afterwards. A later match overwrites an earlier one.
                for (int appId : tagApps) {
                    selectApplication(appId);
                    // The CC file ID constant is byte-reversed before conversion so that it
                    // compares against the ISO file IDs returned by the card.
                    int bytesToInt = this.mUtility.bytesToInt(this.mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));
                    int[] fileIds = getISOFileIDs();
                    byte[] fileIDs = getFileIDs();
                    // fileIds and fileIDs are indexed together, which assumes both lists come back
                    // in the same order.
                    for (int j = 0; j < fileIds.length; j++) {
                        if (bytesToInt == fileIds[j]) {
                            this.infoObj.appId = appId;
                            this.infoObj.fileid = fileIDs[j];
                            this.infoObj.isInfoValid = true;
                            break;
                        }
                    }
                }
            } catch (NxpNfcLibException e) {
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                        e.getMessage(), e);
            }
        }
        return this.infoObj;
    }

    protected Integer getUniqueAppIdForNdefAppUse() {
        List<Integer> list = new ArrayList<>();
        Random random = new Random();
        try {
            int[] appIds = getApplicationIDs();
            for (int i = 1; i < appIds.length; i++) {
                int counter = apduExchange + 13;
                flowCounter = counter % 128;
                // The application IDs are read as 3-byte groups, and each group is packed into one
                // int for the duplicate check.
                if (i % 3 == 0) {
                    int[] aid = Arrays.copyOfRange(appIds, i - 3, i);
                    list.add(Integer.valueOf(mUtility.bytesToInt(new byte[]{(byte) aid[0], (byte) aid[1],
                            (byte) aid[2]})));
                }
            }
        } catch (NxpNfcLibException e) {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                    e.getMessage(), e);
            // If the application list cannot be read, a random ID is returned without any
            // duplicate check.
            return random.nextInt(16777215);
        }
        while (true) {
            // The range is 0 to 0xFFFFFE, a 24-bit AID; 0xFFFFFF is never produced. The loop
            // retries until the value is not already in use.
            Integer nextInt = random.nextInt(16777215);
            if (!list.contains(nextInt)) {
                return nextInt;
            }
            int counter = apduExchange + 5;
            flowCounter = counter % 128;
        }
    }

    @Override
    public void formatT4T(int keyNo) {
        int counter = apduExchange + 121;
        flowCounter = counter % 128;
        // This formats using the default 24-byte 3DES key.
        formatT4T(keyNo, getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24), null);
        counter = flowCounter + 39;
        apduExchange = counter % 128;
        if (counter % 2 == 0) {
            int i = 69 / 0;
        }
    }

	private static char[] getReader;

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#formatT4T(int, com.ralvelor.nfclib.interfaces.IKeyData, byte[])
	 */
	@Override
	public void formatT4T(int ndefFileSize, IKeyData kd, byte[] secureMessagingKey) {

		byte[] capabilityFile;
		byte[] nullNDEFFile;

		// 2. Format  Capability file
		int maxNdefFileSize;

		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(38, '\0', 9044).intern()+ndefFileSize);

			// A card already formatted as T4T is left untouched and nothing is created.
			if (isT4T()) {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(31, '\0', 9082).intern());
				return;
			}

			//<----------------------------------Create NDEF App on card-------------------------------------------------------------------------------------------

			selectApplication(0);
			authenticateHelper(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd);

			int appid = getUniqueAppIdForNdefAppUse();

			EV1ApplicationKeySettings.Builder builder = new EV1ApplicationKeySettings.Builder();
			builder.setAuthenticationRequiredForDirectoryConfigurationData(true);
			builder.setAuthenticationRequiredForFileManagement(true);
			builder.setIsoFileIdentifierPresent(true);    //is iso file ID present
			builder.setMaxNumberOfApplicationKeys(2);
			builder.setKeyTypeOfApplicationKeys(KeyType.TWO_KEY_THREEDES);    //2 key 3DES
			EV1ApplicationKeySettings appSettings = builder.build();

			createApplication(mUtility.intToBytes(appid,3), appSettings,
					mUtility.reverseBytes(DESFireConstants.NDEF_APP_FID), DESFireConstants.NDEF_APP_DFNAME);

			selectApplication(appid);
			IKeyData kdNew = getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24);
			// The new application's key 0 starts as the default 3DES key, so it is used for the
			// first authentication.
			authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kdNew);

			// If a secure messaging key has been provided,
			// Change the default key to the secure messaging key
			if (secureMessagingKey != null) {
				// Key 0 is the key in use. Changing it ends that authentication, so the next line
				// authenticates again with the new key.
				changeKey(0, KeyType.TWO_KEY_THREEDES, DESFireKeyUtils.KEY_3DES_DEFAULT_16, secureMessagingKey, (byte) 0x00);
				IKeyData kd16 = getmECBdesCipher().getKeyInfo(secureMessagingKey);
				authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd16);

				// Unlike the unkeyed branch, the fifth access argument is 0x00 (key 0) rather than
				// 0x0E (free).
				createFile(1, mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, 15));

				authenticate(0, AuthType.Native, KeyType.TWO_KEY_THREEDES, kd16);

			} else {

				createFile(1, mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, 15));
			}

			// a negative size means: use the free memory of the card
			if(ndefFileSize < 0) {
				maxNdefFileSize = getFreeMemory();
			} else {

				maxNdefFileSize = ndefFileSize;
			}

			byte[] fSize = mUtility.intToBytes(maxNdefFileSize,2);

			capabilityFile = new byte[] {
					0x00, 0x0F,    // CCLEN
					0x20,    // Mapping version
					0x00, 0x3B,    //MLe

					0x00, 0x34,    //MLc
					//Tlv Fields
					0x04,   //T
					0x06,   //L
					DESFireConstants.NDEF_FID_DATA[0], DESFireConstants.NDEF_FID_DATA[1],   //V
					fSize[1],fSize[0],
					(byte) 0x00,
					(byte) 0x00
			};
			writeDataHelper(1,0,capabilityFile);

			if (secureMessagingKey != null) {
				createFile(2, mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x00, maxNdefFileSize));
			} else {

				createFile(2, mUtility.reverseBytes(DESFireConstants.NDEF_FID_DATA),
						new DESFireFile.StdDataFileSettings(CommunicationType.Plain, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, (byte) 0x0E, maxNdefFileSize));
			}

			// NLEN 0x0003 is followed by one empty NDEF record (0xD0 sets MB, ME and SR with TNF
			// empty). This makes the fresh card read as holding an empty message.
			nullNDEFFile = new byte[] {0x00, 0x03, (byte) 0xD0, 0x00, 0x00};
			writeDataHelper(2,0,nullNDEFFile);
			selectApplication(0);
			mIsT4T = true;
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(25, '\u8ba1', 9113).intern());

			//----------------------------------------------------------------------------------------------------------------------------------------------------------------->

		} catch (ArrayIndexOutOfBoundsException e) {
			// A response shorter than expected shows up as an index error while parsing. It is
			// reported as a length error instead.
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}

	}

	/**
	 * handleWriteNDEFMessageInNativeMode: switches to the NDEF application
	 * (selectApplication on the PICC level if needed, then on the NDEF application),
	 * authenticates if a key is given, then writes the data to the NDEF file.
	 * 
	 * @param data
	 * @param kd
	 */
	void handleWriteNDEFMessageInNativeMode(byte[] data, IKeyData kd) {
		// shift to NDEF application
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(40, '\0', 9287).intern());
		if (mSelectedApplication != 0) {
			selectApplication(0);    //Goes to select state
		}

		NativeNdefInfo n = getNativeNdefAppInfo();
		selectApplication(n.appId);

		if (kd != null) {
			authenticateHelper(0x00,AuthType.Native, KeyType.TWO_KEY_THREEDES, kd);
		}

		// File 2 is the NDEF data file that formatT4T creates. Writing always starts at offset 0.
		writeDataHelper(2,0, data);

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(42, '\u0aa5', 9327).intern());
	}



	void handleWriteNDEFMessageInISOWrappedMode(byte data[], IKeyData kd, KeyType keyType) {

		//1. first goto MASTER select state.

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(44, '\ua901', 9138).intern());
		if (mSelectedApplication != 0) {
			isoSelectMasterFile();
		}

		// 2. Select the NDEF application by its DF name, then its capability container file.
		isoSelectFile(DESFireConstants.NDEF_APP_DFNAME, (byte) 0x04);

		isoSelectFileEFunderDF(mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));

		//now go to the file containing NDEF - from CC.
		byte[] b=isoReadBinary(9,2);

		//an error condition has occured. simply, cc read has not been done.
		if (b == null) {
			throw new UsageException(decodeString(36, '\udcd9', 9205).intern());
		}
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(23, '\u4099', 9182).intern() + mUtility.byteToHexString(b));


		isoSelectFileEFunderDF(mUtility.reverseBytes(b));


		//----------------------------------------------------------------------------------------------------------if reqd authenticate
		if(kd!=null){
			isoAuthenticateHelper(0x00,keyType, kd);
		}
		//----------------------------------------------------------------------------------------------------------

		// Do update Binary on the retrieved file Id.
		int count=0;
		int datalength=data.length;
		int fragblockSize=55;

		if(datalength>fragblockSize){
			byte[] longRTD=new byte[fragblockSize];

			//data excess..length will have to split up and sent in chunks of fragblockSize.
			while(datalength>fragblockSize){
				datalength=datalength-fragblockSize;

				// Example for 120 bytes: chunks of 55 go to offsets 0 and 55, leaving 10 bytes.
				// For 110 bytes the loop runs once, so the last write is a full 55-byte chunk and
				// never an empty one.
				System.arraycopy(data, count*fragblockSize, longRTD, 0, fragblockSize);
				isoUpdateBinary(null,count*fragblockSize,longRTD);
				count++;
			}
			//All done . last chunk remains after while..
			byte[] finrtd=new byte[datalength];

			System.arraycopy(data, count*fragblockSize, finrtd, 0, datalength);
			// The tail is written at count*55, straight after the last full chunk. Here datalength
			// holds only the remaining byte count.
			isoUpdateBinary(null,count*fragblockSize,finrtd);

		}else{
			//One go. No problems.
			isoUpdateBinary(null, 0, data);
		}


		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(46, '\0', 9241).intern());

	}

	/**
	 * Write NDEF to the card
	 *
	 * @param msg
	 *            The NDEF message to be written to the card
	 */
	void writeNDEFMessage(INdefMessage msg,
						  IKeyData kd, KeyType keyType) {
		if (msg == null)
			throw new UsageException(decodeString(32, '\0', 9369).intern());

		// Works only on T4T formatted cards; check the card if this is not known yet.
		if (!mIsT4T) {

			// The call is made for its side effect on mIsT4T. Its return value is not used.
			isT4T();

			if (!mIsT4T) {
				throw new UsageException(decodeString(24, '\0', 9401).intern());
			}
		}

		byte[] data = msg.toByteArray();
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(14, '\0', 9425).intern() + mUtility.byteToHexString(data));
		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(35, '\0', 9439).intern() + mUtility.byteToHexString(data));

		// This is the two-byte big-endian NLEN prefix, kept only to the low 16 bits. For example,
		// 300 bytes gives 0x01, 0x2C.
		final byte NLEN[] = {(byte) (data.length >> 8), (byte) data.length};
		data = mUtility.append(new byte[][]{NLEN, data});

		if (getCommandSet() == CommandSet.ISO) {
			handleWriteNDEFMessageInISOWrappedMode(data, kd, keyType);
		} else {
			handleWriteNDEFMessageInNativeMode(data, kd);
		}

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(32, '\ue859', 9474).intern());
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#writeNDEF(com.ralvelor.nfclib.ndef.INdefMessage)
	 */
	@Override
	public void writeNDEF(INdefMessage msg) {

		if (mType == CardType.DESFireEV1)
		{
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\ud1cd', 9506).intern());
		}
		else if (mType == CardType.DESFireEV2)
		{
			AnalyticsTracker.getInstance().sendEvent(decodeString(66, '\u8ef3', 9572).intern());
		}

		// This always authenticates with the 24-byte default 3DES key data.
		IKeyData kd = getmECBdesCipher().getKeyInfo(DESFireKeyUtils.KEY_3DES_DEFAULT_24);
		writeNDEFMessage(msg, kd, KeyType.TWO_KEY_THREEDES);
	};

	@Override
	public byte[] getUID()
	{
		// The protocol details are fetched once and cached. If the reader returns null, the fetch
		// is retried on the next call and the UID is null.
		if (protdetObj == null ) {

			protdetObj = getReader().getProtocolDetails();
		}
		return (protdetObj == null) ? null : protdetObj.uid;

	}

	@Override
	public byte[] getManufacturerUID()
	{
		return getCardUIDImpl();
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#isNXP()
	 */
	@Override
	public boolean isNXP() {
		if (protdetObj == null) {
			protdetObj = getReader().getProtocolDetails();
		}

		// A first UID byte of 0x04 is the ISO/IEC 7816-6 manufacturer code registered to NXP. This
		// path has no null check on protdetObj.
		return(protdetObj.uid[0]==(byte)0x04)?true:false;
	}

	/* (non-Javadoc)
	 * @see com.ralvelor.nfclib.desfire.IDESFireEV1#setConfigurationByte(com.ralvelor.nfclib.desfire.EV1PICCConfigurationSettings)
	 */
	@Override
	public void setConfigurationByte(EV1PICCConfigurationSettings settings) {
		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(33, '\0', 9638).intern()
					+ CustomModules.getUtility().dumpBytes(settings.toByteArray()));
			// Authentication is required, but it is checked only after the settings have been
			// logged.
			if(!mIsAuthenticated)
				throw new UsageException(decodeString(48, '\0', 9671).intern());

			DESFireCommand command = null;
			byte[] configData = settings.toByteArray();
			configData=addDelegatedApplicationMacForDesFireEV2(settings, configData);
			// Check if reserved Bytes has to be updated
			if ((configData[0] & 0xFF) == 0x02) {
				command = new DESFireCommand((byte) 0x5C, new byte[] { configData[0] }, Arrays
						.copyOfRange(configData, 1, configData.length), CommunicationType.Enciphered, getCommandSet());
				// Update the Reserved Bytes
				command.paddingMethod = ICryptoGram.PaddingMethod.METHOD2;
			} else {
				command = new DESFireCommand((byte) 0x5C, new byte[] { configData[0] }, Arrays
						.copyOfRange(configData, 1, configData.length), CommunicationType.Enciphered, getCommandSet());
			}

			DESFireResponse result = new DESFireResponse(CommunicationType.MACed, getCommandSet());
			transceive(command, result);
			result.invalidResponse();


			if (settings instanceof EV2PICCConfigurationSettings && (settings.userDefinedATS != null)) {

				// When EV2 settings carry a user ATS whose second byte is 0x77, the APDU limit is
				// raised from 60 to 124.
				if(settings.userDefinedATS[1]==(byte)0x77)
				maxAPDULength=124;
			}
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(), decodeString(36, '\0', 9719).intern());
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
	}

	/**
	 * At this level the data is returned unchanged.
	 */
	byte[] addDelegatedApplicationMacForDesFireEV2(EV1PICCConfigurationSettings settings,
												   byte[] configData) {
		return configData;
	}


	@Override
	public boolean isT4T()  {
		try {
			try {
				if(getCommandSet() == CommandSet.ISO)
				{
					handleIsT4TInISOWrappedMode();
				}
				else
				{
					handleIsT4TInNativeMode();
					apduExchange = (flowCounter + 57) % 128;
				}
			} catch (Exception ex){
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
						decodeString(17, '\0', 10033).intern() + ex.getMessage());
			}
		}
		catch (ArrayIndexOutOfBoundsException e) {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(20, '\uf629', 10050).intern());
			return false;
		}

		boolean result;
		try {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(17, '\0', 10033).intern() + mIsT4T);
			result = mIsT4T;
		}
		catch (ArrayIndexOutOfBoundsException e) {
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(20, '\uf629', 10050).intern());
			return false;
		}
		apduExchange = (flowCounter + 91) % 128;
		return result;
	}
	
	void handleIsT4TInISOWrappedMode()
	{
		flowCounter = (apduExchange + 121) % 128;
		mIsT4T = false;
		if(mSelectedApplication != 0)
		{
			isoSelectMasterFile();
			apduExchange = (flowCounter + 33) % 128;
		}
		isoSelectFile(DESFireConstants.NDEF_APP_DFNAME, (byte) 0x04);
		isoSelectFileEFunderDF(mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));
		byte[] readBinData = isoReadBinary(0x09, 0x02);
		if(readBinData != null) // CC file exists, must be a Type 4 Tag
		{
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(21, '\ud5ee', 9972).intern() + mUtility.byteToHexString(readBinData));
			
			isoSelectFileEFunderDF(mUtility.reverseBytes(readBinData));
			mIsT4T = true;
			isoSelectMasterFile();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(22, '\u0e1b', 9993).intern());
		}
		apduExchange = (flowCounter + 93) % 128;
	}

	void handleIsT4TInNativeMode()
	{		
		mIsT4T = false;
		boolean checkNative = false;
		if(mSelectedApplication == 0x000000)
		{
			checkNative = true;
		}
		if(!checkNative)
		{
			flowCounter = (apduExchange + 5) % 128;
			selectApplication(0x000000);
		}
		selectApplication(getNativeNdefAppInfo().appId);
		byte[] readDataBuffer = readDataHelper(0x01, 0x09, 2);
		
		if(readDataBuffer != null ) // File exists, must be a Type 4 Tag
		{
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(18, '\u6252', 10015).intern() + mUtility.byteToHexString(readDataBuffer));
			mIsT4T = true;
			selectApplication(0x000000);
			apduExchange = (flowCounter + 101) % 128;
		}

	}


	@Override
	public INdefMessage readNDEF() {
		NdefMessageWrapper ndefMessage = null;
		try {
			
			flowCounter = (apduExchange + 31) % 128;
			
			byte[] ndef_file_buffer;
			byte[] no_of_bytes;
		
			if(mType == CardType.DESFireEV1)
			{
				/*DESFire EV1 Tag. Sending this info to Analytics..*/
				AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\u4d58', 9755).intern());
			}
			else if(mType == CardType.DESFireEV2)
			{
				/*DESFire EV2 Tag. Sending this info to Analytics..*/
				int counter = apduExchange + 13;
				flowCounter = counter % 128;
				if(counter % 2 == 0)
				{
				AnalyticsTracker.getInstance().sendEvent(decodeString(65, '\0', 9820).intern());
				}
				else
					AnalyticsTracker.getInstance().sendEvent(decodeString(52, '\0', 23932).intern());
			}

			if(!mIsT4T)
			{
				/*This tag is not known to be a Type 4 Tag yet.*/
				int counter = flowCounter + 113;
				apduExchange = counter % 128;
				if(counter % 2 != 0)
				{
					isT4T();
					if (!mIsT4T)
						throw new UsageException(decodeString(24, '\0', 9401).intern());
				}
				else
				{
					isT4T();
					// always throws NullPointerException
					int length = ((Object[]) null).length;
					if (!mIsT4T)
						throw new UsageException(decodeString(24, '\0', 9401).intern());
				}
				
			}
					
			if(getCommandSet() == CommandSet.ISO)
			{
				if(mSelectedApplication != 0)
				{
					int counter = apduExchange + 11;
					flowCounter = counter % 128;
					isoSelectMasterFile();
				}
				isoSelectFile(DESFireConstants.NDEF_APP_DFNAME, (byte) 0x04);
				isoSelectFileEFunderDF(mUtility.reverseBytes(DESFireConstants.NDEF_FID_CC));
				ndef_file_buffer = isoReadBinary(0x09, 0x02);
				if (ndef_file_buffer == null) {
					throw new UsageException(decodeString(36, '\udcd9', 9205).intern()) ;
				}
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
						decodeString(23, '\u4099', 9182).intern() + mUtility.byteToHexString(ndef_file_buffer));
				isoSelectFileEFunderDF(mUtility.reverseBytes(ndef_file_buffer));

				/* Reading the NDEF data bytes.*/
				ndef_file_buffer = isoReadBinary(0x00, 0x02);
				if (ndef_file_buffer != null)
				{
					int counter = flowCounter + 87;
					apduExchange = counter % 128;
					int ndef_length = mUtility.bytesToInt(mUtility.reverseBytes(ndef_file_buffer));
					if (counter % 2 == 0)
					{
						// always throws NullPointerException
						((DESFireEV1) null).superHashCode();
					}
					if (ndef_length <= 0)
					{
						throw new UsageException(decodeString(34, '\0', 9885).intern());
					}
					ndef_file_buffer = new byte[mUtility.bytesToInt(mUtility.reverseBytes(ndef_file_buffer))];
					int loop_count = 0;
					while (ndef_length > 256) {
						int loopCounter = flowCounter + 125;
						apduExchange = loopCounter % 128;
						if((loopCounter % 2) == 0) {
							ndef_length >>>= 600;
							no_of_bytes = isoReadBinary(3 >> (loop_count >> 24), 0x00);
							}
						else {
							ndef_length -= 256;
							no_of_bytes = isoReadBinary((loop_count << 8) + 2, 0x00);
							}
						if (no_of_bytes == null)
							continue;
						System.arraycopy(no_of_bytes, 0, ndef_file_buffer, (loop_count++ << 8), 256);
					}
					no_of_bytes = isoReadBinary((loop_count << 8)+2, 0x00);
					if (no_of_bytes != null) {
						System.arraycopy(no_of_bytes, 0, ndef_file_buffer, (loop_count << 8), ndef_length);
						ndefMessage = new NdefMessageWrapper(ndef_file_buffer);
					}
					flowCounter = (apduExchange + 93) % 128;
				}
			}
			else
			{
				if(mSelectedApplication != 0)
				{
					int counter = apduExchange + 97;
					flowCounter = counter % 128;
					selectApplication(0x000000);
				}
				selectApplication(getNativeNdefAppInfo().appId);
				no_of_bytes = readData(0x02, 0, 2);
				ndef_file_buffer = readData(0x02, 2, mUtility.bytesToInt(mUtility.reverseBytes(no_of_bytes)));
				if (ndef_file_buffer != null) {
					ndefMessage = new NdefMessageWrapper(ndef_file_buffer);
				}
			}
			if(ndefMessage!=null){
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
					decodeString(24, '\u8f3b', 9919).intern() + mUtility.byteToHexString(ndefMessage.toByteArray()));
			}
			else
			{
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
						decodeString(29, '\uf1f3', 9943).intern());
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
		}
		return ndefMessage;
	}
	private static int stateCounter;



	/**
	 * send a DESFire command and receive its response
	 * 
	 * @param mCommand      - DESFire Command to be send
	 * @param mResponse     - DESFire Response received
	 * 
	 */
	@SuppressWarnings("unused")
	void transceive(DESFireCommand mCommand, DESFireResponse mResponse)
	{
		int seed = apduExchange + 83;
		stateCounter = seed % 128;
		final String LOG_TAG;
		if (seed % 2 != 0)
			LOG_TAG = decodeString(46, '\u0205', 82).intern();
		else
			LOG_TAG = decodeString(10, '\u0205', 78).intern();

		switch (mCommand.mComType) {
		case Plain:
			if(mCurrentAuth != AuthType.Native && mIsAuthenticated)
			{
				// the MAC is computed but not attached to plain commands
				calcMAC(mCommand);
			}
			break;
		case Enciphered:
		{

			encrypt(mCommand);

			break;
		}
		case MACed:
		{
			byte[] mac = calcMAC(mCommand);
			mCommand.mMAC = mac;
			int macStep = stateCounter + 13;
			apduExchange = macStep % 128;

			break;
		}
		default:
			break;
		}

		while (true) {
			if (mCommand.hasAdditionalFrame()) {
				byte[] frame = mCommand.getFrameDESFireEV1(maxAPDULength);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(19, '\uc549', 461).intern() + this.mUtility.byteToHexString(frame));
				byte[] resp_buf = modulesObj.getTransceive().apduExchange(frame);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(16, '\u0000', 480).intern() + this.mUtility.byteToHexString(resp_buf));
				mResponse.addFrame(resp_buf);
			} else
				break;
		}

		while (mResponse.hasAdditionalFrame()) {
			byte[] frame = mResponse.additionalFrame();
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(33, '\u08aa', 10070).intern() + this.mUtility.byteToHexString(frame));
			byte[] resp_buf = modulesObj.getTransceive().apduExchange(frame);
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(28, '\u0000', 10103).intern() + this.mUtility.byteToHexString(resp_buf));
			mResponse.addFrame(resp_buf);
		}

		modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(17, '\uc09f', 10131).intern());

		if(mResponse.mData==null) return;
		if(mResponse.mData.length==0) return;

		switch (mResponse.mComType) {
		case Plain:
			if(mCurrentAuth != AuthType.Native && mIsAuthenticated)
			{
				if(!this.checkMAC(mResponse))
					throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(11, '\u0387', 10247).intern());
			}
			break;
		case MACed:
		{
			if(mResponse.mData.length==(mResponse.mExpectedDataLength-8) || mResponse.mData.length==(mResponse.mExpectedDataLength-4) || getCommandSet()!=CommandSet.ISO || (mResponse.mSW1&0x00FF)==0x0091)
			{
				if(!this.checkMAC(mResponse))
					throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(11, '\u0387', 10247).intern());
			}

			break;
		}
		case Enciphered:

			mResponse.mData = decrypt(mResponse.mData);
			int mResponseDataDecipherCount = mResponse.mData.length;
			byte[] mDecipheredData = mResponse.mData;

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(17, '\u1227', 10148).intern() + this.mUtility.byteToHexString(mResponse.mData));

			// mResponseDataCount represents the length of actual data in the response in case of enciphered communication. 
			int mResponseDataCount = mResponse.mData.length;

			// For these commands, strip the padding down to the expected data length plus the CRC
			if(mCommand.getCommand()==-67 || mCommand.getCommand()==-69 || mCommand.getCommand()==81)
			{
				int mCRCLength= (mCurrentAuth == AuthType.Native) ? 2 : 4 ;
				int mExpectedDataLen = 0;
				byte authPadding = 0x00;
				if(mResponse.mExpectedDataLength != -1)
				{	
					int lengthStep = apduExchange + 15;
					stateCounter = lengthStep % 128;
					mExpectedDataLen = mResponse.mExpectedDataLength;
					if (lengthStep % 2 != 0) {
						int trap = 43 / 0;
					}
				}

				if(mResponse.paddingMethod==ICryptoGram.PaddingMethod.METHOD2)
				{
					mExpectedDataLen = mCRCLength =0;
					authPadding = (byte)0x80;
				}

				if( mResponseDataCount!=0){
					if(mResponse.paddingMethod==ICryptoGram.PaddingMethod.METHOD2){						
						while(mResponseDataCount > mExpectedDataLen+mCRCLength)
						{
							mResponseDataCount--; //This count removes the padding up to and including the 0x80 marker.

							if( mResponse.mData[mResponseDataCount]==authPadding)
								break;
						}
					}else{
						while(mResponseDataCount > mExpectedDataLen+mCRCLength)
						{
							mResponseDataCount--; //This count removes the padding.

							if( mResponse.mData[mResponseDataCount]!=authPadding)
								break;
						}	
					}
				}
			}
			else
			{
				/**
				 * Get rid of padding, if any
				 */
				if( mResponseDataCount!=0){
					while(mResponseDataCount>2)
					{
						int padStep = stateCounter + 17;
						apduExchange = padStep % 128;
						if( padStep % 2 == 0){
							mResponseDataCount += 65;
							if( mResponse.mData[mResponseDataCount+1]!=(byte)0x00)
								break;
						}else{
							mResponseDataCount--; //This count removes the padding.
							if( mResponse.mData[mResponseDataCount-1]!=(byte)0x00)
								break;
						}
					}
				}
			}

			mResponse.mData = Arrays.copyOfRange(mResponse.mData, 0, mResponseDataCount);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(38, '\uf404', 10165).intern() + this.mUtility.byteToHexString(mResponse.mData));

			if(mCurrentAuth == AuthType.Native){ if(!this.mUtility.checkCRC16(mResponse.mData)) throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(16, '\u0000', 10203).intern());

			// Strip CRC from the payload
			mResponse.mData = Arrays.copyOfRange(mResponse.mData, 0, mResponseDataCount-2);
			break;
			}

			if(mResponse.mData.length>0)
			{
					int crcStep = apduExchange + 55;
					stateCounter = crcStep % 128;
					byte[] mResponseForCRC=mUtility.append(Arrays.copyOfRange(mResponse.mData, 0, mResponse.mData.length-4), new byte[] { mResponse.mSW2}, Arrays.copyOfRange(mResponse.mData, mResponse.mData.length-4, mResponse.mData.length));
					if(mUtility.checkCRC32(mResponseForCRC)) {
						// Strip CRC from the payload
						mResponse.mData = Arrays.copyOfRange(mResponse.mData, 0, mResponseDataCount-4);
						break;
					}
			}

			if(mResponse.mExpectedDataLength!=-1)
			{
				if(mResponseDataDecipherCount>=mResponse.mExpectedDataLength && mResponse.mData.length < mResponse.mExpectedDataLength) throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(28, '\ubf53', 10219).intern());
				// The padding loop may have cut into the CRC32, so check it where the expected length puts it
				if(!mUtility.checkCRC32(mUtility.append(Arrays.copyOfRange(mDecipheredData, 0, mResponse.mExpectedDataLength), new byte[] { mResponse.mSW2}, Arrays.copyOfRange(mDecipheredData, mResponse.mExpectedDataLength, mResponse.mExpectedDataLength+4)))) throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(16, '\u0000', 10203).intern());
				mResponse.mData=Arrays.copyOfRange(mResponse.mData, 0, mResponse.mExpectedDataLength);
			}

			break;

		default:
			break;
		}
	}

	/**
	 * Get the type of Communication that was used
	 * 
	 * @param b - Command Byte. Not used for now.
	 * @return CommunicationType - always Plain
	 */
	CommunicationType getCommandCommunicationMode(byte b)
	{
		int step = apduExchange + 41;
		stateCounter = step % 128;
		if (step % 2 != 0) {
			int trap = 7 / 0;
		}
		return CommunicationType.Plain;
	}

	/**
	 * check whether the MAC of the response is proper
	 * 
	 * @param response	  -  Response of DESFire type
	 * @return boolean    -  true or false
	 */
	boolean checkMAC(DESFireResponse response)
	{
		if(response==null) {
			int step = apduExchange + 109;
			stateCounter = step % 128;
			return false;
		}
		byte[] mac=new byte[0];
		byte[] actual=new byte[0];
		switch (mCurrentAuth) {
		case Native:
			if(response.mData.length>=4)
			{
				mac=Arrays.copyOfRange(response.mData, response.mData.length-4, response.mData.length);
				actual=generateCMACNative(Arrays.copyOfRange(response.mData, 0, response.mData.length-4));
			}else{
				return false;
			}
			break;
		case ISO:
			if(response.mData.length>=8)
			{
				mac=Arrays.copyOfRange(response.mData, response.mData.length-8, response.mData.length);
				byte[] dataReceived = mUtility.append(Arrays.copyOfRange(response.mData, 0, response.mData.length-8), response.mSW2);

				actual=generateCMACISO(dataReceived);

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(), decodeString(10, '\u5189', 10263).intern() + mUtility.dumpBytes(mUtility.append(Arrays.copyOfRange(response.mData, 0, response.mData.length-8), response.mSW2)));
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(), decodeString(16, '\u0000', 10273).intern() + CustomModules.getUtility().dumpBytes(actual));
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(), decodeString(23, '\u0000', 10289).intern() + CustomModules.getUtility().dumpBytes(mIV));
				mIV = mac;
			}else{
				int step = stateCounter + 63;
				apduExchange = step % 128;
				return false;
			}
			
			break;
		case AES:
			if(response.mData.length>=8)
			{
				mac=Arrays.copyOfRange(response.mData, response.mData.length-8, response.mData.length);
				byte[] dataReceived = mUtility.append(Arrays.copyOfRange(response.mData, 0, response.mData.length-8), response.mSW2);

				// the computed CMAC becomes the new IV
				mIV = generateCMACAES(dataReceived);
				actual = Arrays.copyOfRange(mIV, 0, 8);
			}else{
				return false;
			}
			
			break;
		default :break;
		}

		//check mac
		if(Arrays.equals(actual, mac)==false) {
			int step = stateCounter + 57;
			apduExchange = step % 128;
			return false;
		}

		//eliminate MAC from Response
		response.mData=Arrays.copyOfRange(response.mData, 0, response.mData.length-actual.length);
		return true;
	}
	

	/**
	 * Encrypt outgoing command Data
	 * @param command - command whose data is encrypted in place
	 */
	void encrypt(DESFireCommand command)
	{
		final String LOG_TAG = decodeString(10, '\u0205', 78).intern();
		if( (command.mCmdSet==CommandSet.ISO && (command.mHeader[0]&0x00FF)!=0x0090) )
		{
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(43, '\u77e8', 10312).intern());

			return;
		}

		if(command.mData==null)
		{
			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(19, '\u0247', 10355).intern());

			return;
		}

		if( command.mData.length==0){
			int step = apduExchange + 39;
			stateCounter = step % 128;
			if (step % 2 != 0)
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(51, '\u0247', 9939).intern());
			else
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(19, '\u0247', 10355).intern());

			return;
		}

		if(mCurrentAuth==AuthType.Native)
		{
			int crc16 = mUtility.crc16(command.mData);
			if(command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(36, '\u0000', 10374).intern());

				command.mData = mUtility.append(command.mData, new byte[]{ (byte)crc16, (byte)(crc16>>8)});


				if(command.mCommand==92)
				{
					// other headers of this command are left unpadded
					if(command.mHeader[1]==(byte)0x02)
						command.mData = getmECBdesCipher().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 1);
				}else
					command.mData = getmECBdesCipher().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 0);

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(39, '\u0000', 10410).intern() + this.mUtility.byteToHexString(command.mData));

			}
			else
			{
				command.mData = mUtility.append(command.mData, new byte[]{ (byte)crc16, (byte)(crc16>>8)});

				command.mData=getmECBdesCipher().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD1, 0);
				int step = apduExchange + 103;
				stateCounter = step % 128;
			}

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(53, '\u4294', 10449).intern() + this.mUtility.byteToHexString(command.mData));

		}else if(mCurrentAuth==AuthType.ISO || mCurrentAuth==AuthType.AES)
		{

			int crc=0;
			//generate CRC32 over the command bytes and data
			if(command.mCmdSet==CommandSet.Native)
			{
				int step = apduExchange + 21;
				stateCounter = step % 128;
				if (step % 2 != 0) {
					byte[][] parts = new byte[5][];
					parts[0] = command.mHeader;
					parts[1] = command.mData;
					crc = mUtility.crc32(mUtility.append(parts));
				} else
					crc=(int)mUtility.crc32(mUtility.append(command.mHeader, command.mData));
			}
			else if(command.mHeader.length>5)
			{
				int step = stateCounter + 31;
				apduExchange = step % 128;
				if(command.mCmdSet==CommandSet.ISO)
					crc = (int)mUtility.crc32(mUtility.append(command.getCommand(), Arrays.copyOfRange(command.mHeader, 5, command.mHeader.length), command.mData));
			}
			else
			{
				int step = apduExchange + 99;
				stateCounter = step % 128;
				if (step % 2 != 0)
					((DESFireEV1) null).superHashCode();
				if(command.mCmdSet==CommandSet.ISO)
				{
					int next = apduExchange + 117;
					stateCounter = next % 128;
					crc=(int)mUtility.crc32(mUtility.append(command.getCommand(),command.mData));
				}
			}

			command.mData=mUtility.append(command.mData, new byte[]{ (byte)crc, (byte)(crc>>8), (byte)(crc>>16), (byte)(crc>>>24)});

			if(command.paddingMethod == ICryptoGram.PaddingMethod.METHOD2) {

				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(36, '\u0000', 10374).intern());
				if(AuthType.AES == mCurrentAuth) {
					int step = apduExchange + 47;
					stateCounter = step % 128;
					if( step % 2 != 0)
						command.mData = getmEcbAESCryptogram().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 1);
					else
						command.mData = getmEcbAESCryptogram().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 0);
				}
				else
					command.mData = getmECBdesCipher().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD2, 0);

			}
			else
			{
				if(AuthType.AES != mCurrentAuth)
					command.mData=getmECBdesCipher().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD1, 0);
				else
					command.mData = getmEcbAESCryptogram().addPadding(command.mData, ICryptoGram.PaddingMethod.METHOD1, 0);
			}


			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG, decodeString(34, '\u0000', 10502).intern() + this.mUtility.byteToHexString(command.mData));

			//encrypt the command data
			command.mData = encrypt(command.mData);

			modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, LOG_TAG,  decodeString(38, '\u0000', 10536).intern() + this.mUtility.byteToHexString(command.mData));
			return;
		}
		//encrypt the command data
		command.mData = encrypt(command.mData);
	}

    /**
     * CMAC calculation for the current authentication type
     *
     * @param cmd The command to be CMACed
     * @return The calculated CMAC Value
     */
    byte[] calcMAC(DESFireCommand cmd) {
        int counter = flowCounter + 57;
        apduExchange = counter % 128;
        byte[] retval = null;
        switch (mCurrentAuth) {
            case Native:
                // Native mode MACs only the data bytes. Without data there is nothing to MAC, so
                // null is returned and mIV stays as it was.
                if (cmd.mData == null) {
                    return null;
                }
                /**
                 * MAC will be calculated on just the data.
                 */
                retval = generateCMACNative(cmd.mData);
                break;
            case ISO:
                if (cmd.mCmdSet == CommandSet.Native) {
                    counter = flowCounter + 17;
                    apduExchange = counter % 128;
                    // For native framing the MAC input is the header followed by the data.
                    retval = generateCMACISO(mUtility.append(new byte[][]{cmd.mHeader, cmd.mData}));
                }
                else if (cmd.mHeader.length > 5 && cmd.mCmdSet == CommandSet.ISO) {
                    counter = apduExchange + 105;
                    flowCounter = counter % 128;
                    if (counter % 2 != 0) {
                        byte[][] parts = new byte[4][];
                        parts[0] = Arrays.copyOfRange(cmd.mHeader, 2, cmd.mHeader.length);
                        parts[0] = cmd.mData;
                        retval = generateCMACISO(mUtility.append(cmd.getCommand(), parts));
                    }
                    else {
                        // For ISO framing with a header longer than 5 bytes, the MAC input is
                        // getCommand(), then the header from offset 5 onward, then the data.
                        retval = generateCMACISO(mUtility.append(cmd.getCommand(), new byte[][]{Arrays.copyOfRange(
                            cmd.mHeader, 5, cmd.mHeader.length), cmd.mData}));
                    }
                }
                else if (cmd.mHeader.length <= 5 && cmd.mCmdSet == CommandSet.ISO) {
                    // A header of 5 bytes or fewer adds nothing beyond getCommand() and the data.
                    retval = generateCMACISO(mUtility.append(cmd.getCommand(), cmd.mData));
                }
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(),
                    decodeString(10, '\u5189', 10263).intern() + CustomModules.getUtility().dumpBytes
                    (mUtility.append(new byte[][]{cmd.mHeader, cmd.mData})));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(),
                    decodeString(16, '\0', 10273).intern() + CustomModules.getUtility().dumpBytes(retval));
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(),
                    decodeString(23, '\0', 10289).intern() + CustomModules.getUtility().dumpBytes(mIV));
                // The full ISO CMAC becomes the IV for the next MAC or cipher call. Skipping this
                // leaves the next operation chained to a stale value.
                mIV = retval;
                break;
            case AES:
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(5, '\uef66', 10258).intern(),
                    decodeString(24, '\0', 10574).intern());
                if (cmd.mCmdSet == CommandSet.Native) {
                    counter = flowCounter + 121;
                    apduExchange = counter % 128;
                    retval = generateCMACAES(mUtility.append(new byte[][]{cmd.mHeader, cmd.mData}));
                    counter = flowCounter + 117;
                    apduExchange = counter % 128;
                }
                else if (cmd.mHeader.length > 5 && cmd.mCmdSet == CommandSet.ISO) {
                    counter = flowCounter + 53;
                    apduExchange = counter % 128;
                    retval = generateCMACAES(mUtility.append(cmd.getCommand(), new byte[][]{Arrays.copyOfRange(cmd
                        .mHeader, 5, cmd.mHeader.length), cmd.mData}));
                    counter = apduExchange + 69;
                    flowCounter = counter % 128;
                }
                else if (cmd.mHeader.length <= 5) {
                    counter = apduExchange + 109;
                    flowCounter = counter % 128;
                    if (counter % 2 == 0) {
                        if (cmd.mCmdSet == CommandSet.ISO) {
                            retval = generateCMACAES(mUtility.append(cmd.getCommand(), cmd.mData));
                        }
                    }
                    else {
                        CommandSet cmdSet = cmd.mCmdSet;
                        // deliberately throws NullPointerException
                        int length = ((Object[]) null).length;
                        if (cmdSet == CommandSet.ISO) {
                            retval = generateCMACAES(mUtility.append(cmd.getCommand(), cmd.mData));
                        }
                    }
                }
                // For AES the whole CMAC is kept as the next IV, but only its first 8 bytes are
                // returned as the MAC.
                mIV = retval;
                retval = Arrays.copyOfRange(retval, 0, 8);
                break;
            default:
                // An auth type with no case here returns a null MAC.
                break;
        }
        return retval;
    }

    /**
     * Tripple DES encryption/decryption with respect to NATIVEAUTH and null IV
     *
     * @param data Input data to be encrypted or decrypted
     * @param mode Indicates encrypt/decrypt
     */
    byte[] tripleDesNative(byte[] data, DESFireConstants.CipherMode mode) {
        if (getmECBdesCipher() == null) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(22, '\u9aef', 10598).intern());
        }
        // The chaining block starts as 8 zero bytes on every call and mIV is never read or
        // written, so native mode carries no chaining state from one call to the next.
        byte[] ret = new byte[8];
        byte[] XORFINAL = new byte[data.length];
        /**
         * IV to be used, when performing CBC operations.
         */
        if (mode == DESFireConstants.CipherMode.ENCRYPT) {
            int counter = flowCounter + 39;
            apduExchange = counter % 128;
            for (int size = 0; size < data.length; size += 8) {
                counter = apduExchange + 61;
                flowCounter = counter % 128;
                // Native mode runs the cipher's decrypt for both directions. When encrypting, each
                // plaintext block is XORed with the previous output block before it goes through
                // decrypt. The input length must be a multiple of 8, or the 8-byte copy into
                // XORFINAL runs past its end.
                System.arraycopy(getmECBdesCipher().decrypt(sessionKey, null, mUtility.xor(ret, Arrays.copyOfRange
                    (data, size, size + 8))), 0, XORFINAL, size, 8);
                System.arraycopy(XORFINAL, size, ret, 0, 8);
            }
            return XORFINAL;
        }
        for (int size = 0; size < data.length; size += 8) {
            // When decrypting, each block goes through decrypt and is then XORed with the previous
            // input block, so chaining here follows the incoming data, not the output.
            System.arraycopy(mUtility.xor(ret, getmECBdesCipher().decrypt(sessionKey, null, Arrays.copyOfRange
                (data, size, size + 8))), 0, XORFINAL, size, 8);
            System.arraycopy(data, size, ret, 0, 8);
        }
        int counter = flowCounter + 75;
        apduExchange = counter % 128;
        if (counter % 2 == 0) {
            // deliberately throws NullPointerException
            ((DESFireEV1) null).superHashCode();
        }
        return XORFINAL;
    }

    /*
     * Tripple DES encryption/decryption with respect to ISOAUTH and CMAC/IV
     */
    final byte[] tripleDes(byte[] data, DESFireConstants.CipherMode mode) {
        int counter = apduExchange + 125;
        flowCounter = counter % 128;
        if (getmCBCdesCipher() == null) {
            throw new com.ralvelor.nfclib.exceptions.SecurityException(decodeString(22, '\u9aef', 10598).intern());
        }
        byte[] XORFINAL;
        if (mode != DESFireConstants.CipherMode.ENCRYPT) {
            XORFINAL = getmCBCdesCipher()
                .decrypt(sessionKey, mIV, data);
            // CBC decryption: the last ciphertext block of the input becomes the next IV. Data
            // must hold at least one block, or the start index goes negative.
            mIV = Arrays.copyOfRange(data, data.length - getmCBCdesCipher().getBlockSize(), data.length);
            counter = apduExchange + 125;
            flowCounter = counter % 128;
            if (counter % 2 != 0) {
                ((DESFireEV1) null).superHashCode();
            }
            return XORFINAL;
        }
        counter = apduExchange + 7;
        flowCounter = counter % 128;
        if (counter % 2 == 0) {
            // CBC encryption: the last block of the output becomes the next IV.
            XORFINAL = getmCBCdesCipher().encrypt(sessionKey, mIV, data);
            mIV = Arrays.copyOfRange(XORFINAL, XORFINAL.length - getmCBCdesCipher().getBlockSize(),
                XORFINAL.length);
            return XORFINAL;
        }
        XORFINAL = getmCBCdesCipher().encrypt(sessionKey, mIV, data);
        mIV = Arrays.copyOfRange(XORFINAL, XORFINAL.length + getmCBCdesCipher().getBlockSize(), XORFINAL
            .length);
        return XORFINAL;
    }

    /**
     * AES encryption and decryption
     *
     * @param data
     * @param mode
     */
    byte[] aes(byte[] data, DESFireConstants.CipherMode mode) {
        byte[] XORFINAL;
        if (mode != DESFireConstants.CipherMode.ENCRYPT) {
            // Same IV rule as the triple DES path: after decrypting, the last input block is kept;
            // after encrypting, the last output block is kept.
            XORFINAL = getmCbcAESCryptogram().decrypt(sessionKey, mIV, data);
            mIV = Arrays.copyOfRange(data, data.length - getmEcbAESCryptogram().getBlockSize(), data.length);
            int counter = apduExchange + 91;
            flowCounter = counter % 128;
        }
        else {
            int counter = flowCounter + 9;
            apduExchange = counter % 128;
            XORFINAL = getmCbcAESCryptogram().encrypt(sessionKey, mIV, data);
            mIV = Arrays.copyOfRange(XORFINAL, XORFINAL.length - getmEcbAESCryptogram().getBlockSize(), XORFINAL
                .length);
        }
        return XORFINAL;
    }

    /**
     * To Encrypt the given data, with the selected authentication support i.e.,
     * Tripple DES in CBC mode, to be used in ISO_AUTHENTICATION. Tripple DES in
     * ECB mode, to be used in NATIVE_AUTHENTICATION, AES in CBC mode for AES
     * authentication
     *
     * @param data data to be encrypted
     * @return
     */
    final byte[] encrypt(byte[] data) {
        int counter = apduExchange + 25;
        flowCounter = counter % 128;
        // Null data is a usage error. An empty array is still passed on to the cipher.
        if (data == null) {
            throw new UsageException(decodeString(19, '\u672f', 8385).intern());
        }
        switch (mCurrentAuth) {
            case Native:
                modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(8, '\u8611', 10620).intern(),
                    decodeString(17, '\0', 10628).intern());
                return tripleDesNative(data, DESFireConstants.CipherMode.ENCRYPT);
            case ISO: {
                byte[] retVal = tripleDes(data, DESFireConstants.CipherMode.ENCRYPT);
                counter = apduExchange + 75;
                flowCounter = counter % 128;
                return retVal;
            }
            case AES:
                return aes(data, DESFireConstants.CipherMode.ENCRYPT);
            // An auth type with no case here gives null instead of ciphertext.
            default:
                return null;
        }
    }

    /**
     * To Decrypt the given data, with the selected authentication support i.e.,
     * Tripple DES in CBC mode, to be used in ISO_AUTHENTICATION. Tripple DES in
     * ECB mode, to be used in NATIVE_AUTHENTICATION, AES in CBC mode for AES
     * authentication
     *
     * @param data data to be decrypted
     * @return
     */
    byte[] decrypt(byte[] data) {
        // Null input gives null here, while encrypt rejects null with a UsageException.
        if (data == null) {
            int counter = flowCounter;
            apduExchange = (counter + 9) % 128;
            apduExchange = (counter + 95) % 128;
            return null;
        }
        // Empty input comes back unchanged and mIV is not touched. The cipher paths never see a
        // zero-length array, which would make their IV slicing fail.
        if (data.length == 0) {
            return data;
        }
        switch (mCurrentAuth) {
            case Native:
                return tripleDesNative(data, DESFireConstants.CipherMode.DECRYPT);
            case ISO:
                return tripleDes(data, DESFireConstants.CipherMode.DECRYPT);
            case AES: {
                byte[] retval = aes(data, DESFireConstants.CipherMode.DECRYPT);
                int counter = flowCounter + 33;
                apduExchange = counter % 128;
                if (counter % 2 == 0) {
                    ((DESFireEV1) null).superHashCode();
                }
                return retval;
            }
            default:
                return null;
        }
    }

    /**
     * To Generate CMAC
     *
     * @param data data to be used to generate CMAC
     * @return
     */

    final byte[] generateCMACNative(byte[] data) {
        byte[] cmac = getmECBdesCipher().getCMAC(sessionKey, data);
        modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, "",
            decodeString(9, '\uc16a', 10645).intern() + mUtility.dumpBytes(cmac));
        // Only the first 4 bytes of the native CMAC are kept. For example, an 8-byte CMAC is cut
        // to its bytes 0..3.
        byte[] cmacVal = Arrays.copyOfRange(cmac, 0, 4);
        int counter = flowCounter + 71;
        apduExchange = counter % 128;
        return cmacVal;
    }

    /**
     * To generate CMAC with respect to ISOAUTH
     *
     * @param data data
     * @return
     */
    byte[] generateCMACISO(byte[] data) {
        int counter = apduExchange + 19;
        flowCounter = counter % 128;
        byte[] nistcmac;
        if (counter % 2 == 0) {
            // The ISO CMAC starts from the current mIV. The caller stores the result back into
            // mIV.
            nistcmac = getmECBdesCipher().getNISTCMAC(sessionKey, data, mIV);
        }
        else {
            nistcmac = getmECBdesCipher().getNISTCMAC(sessionKey, data, mIV);
            ((DESFireEV1) null).superHashCode();
        }
        return nistcmac;
    }

    /**
     * To generate CMAC with respect to AES authentication
     *
     * @param data data
     * @return
     */
    byte[] generateCMACAES(byte[] data) {
        int counter = apduExchange + 89;
        flowCounter = counter % 128;
        // The AES CMAC also starts from mIV. calcMAC stores the full result as the new IV.
        byte[] cmac = getmEcbAESCryptogram().getCMAC(sessionKey, data, mIV);
        counter = flowCounter + 39;
        apduExchange = counter % 128;
        return cmac;
    }

    @Override
    public CommandSet getCommandSet() {
        int counter = apduExchange + 119;
        flowCounter = counter % 128;
        CommandSet cmdSet = mCmdSet;
        if (counter % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return cmdSet;
    }

    @Override
    public String getAuthStatus() {
        int counter = apduExchange + 59;
        flowCounter = counter % 128;
        if (counter % 2 == 0) {
            if (mCurrentAuth != AuthType.Native) {
                return mCurrentAuth.toString();
            }
        }
        else {
            ((DESFireEV1) null).superHashCode();
            if (mCurrentAuth != AuthType.Native) {
                return mCurrentAuth.toString();
            }
        }
        // With Native auth, the result depends on mIsAuthenticated. Any other auth type returns
        // its name without checking that flag.
        if (!mIsAuthenticated) {
            String status = decodeString(17, '\0', 10654).intern();
            counter = flowCounter + 25;
            apduExchange = counter % 128;
            return status;
        }
        return mCurrentAuth.toString();
    }

    byte decodeKeyVersion(byte[] keyVersionData) {
        int counter = apduExchange + 63;
        flowCounter = counter % 128;
        byte retVal;
        if (counter % 2 != 0) {
            retVal = 1;
        }
        else {
            retVal = 0;
        }
        counter = flowCounter + 49;
        apduExchange = counter % 128;
        // the lowest bit of each of the first 8 bytes forms the version, MSB first
        for (int i = 0; i < 8; i++) {
            counter = apduExchange + 59;
            flowCounter = counter % 128;
            retVal |= ((keyVersionData[i] & 0x01) << (7 - i));
        }
        return retVal;
    }


    @Override
    public CardType getType() {
        int base = flowCounter;
        int counter = base + 33;
        apduExchange = counter % 128;
        CardType retType = mType;
        if (counter % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        counter = base + 103;
        apduExchange = counter % 128;
        if (counter % 2 == 0) {
            ((DESFireEV1) null).superHashCode();
        }
        return retType;
    }

    /**
     * Memory size comes from byte 5 of getVersion(). For example, 0x16 gives 2304 on a DESFireEV1
     * and 2560 otherwise, 0x10 gives 256 and 0x12 gives 512.
     */
    @Override
    public int getTotalMemory() {
        byte[] ver = getVersion();
        byte swVersion;
        // A version shorter than 6 bytes, or an unlisted code, returns the last stored totalMem,
        // which is 0 until a listed code has been seen.
        if (ver.length > 5) {
            swVersion = ver[5];
            switch (swVersion) {
                case 0x16:
                    totalMem = (getType() == CardType.DESFireEV1) ? 2304 : 2560;
                    totalMemSize = TotalMemSize.TwoK;
                    break;
                case 0x18:
                    totalMemSize = TotalMemSize.FourK;
                    if (getType() == CardType.DESFireEV1) {
                        int counter = flowCounter + 111;
                        apduExchange = counter % 128;
                        totalMem = (counter % 2 != 0) ? 4864 : 19023;
                    }
                    else {
                        // Cards other than DESFireEV1 use 5120 for 0x18 and 8192 for 0x1A.
                        totalMem = 5120;
                    }
                    break;
                case 0x1A:
                    totalMemSize = TotalMemSize.EightK;
                    if (getType() == CardType.DESFireEV1) {
                        int counter = apduExchange + 27;
                        flowCounter = counter % 128;
                        totalMem = (counter % 2 != 0) ? 18013 : 7936;
                    }
                    else {
                        totalMem = 8192;
                        int counter = flowCounter + 35;
                        apduExchange = counter % 128;
                    }
                    break;
                case 0x10:
                    totalMem = 256;
                    break;
                case 0x12:
                    totalMem = 512;
                    break;
                default:
                    break;
            }
        }
        return totalMem;
    }

    @Override
    public byte[] getKeyVersion(int keyNum) {
        try {
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                decodeString(33, '\0', 10671).intern() + keyNum);
            // Key numbers are checked only when the selected application is not 0, and must then
            // be 0..14. At application 0 any value is sent. The initial -1 counts as non-zero, so
            // the check applies before any selection.
            if (mSelectedApplication != 0) {
                int counter = apduExchange + 97;
                flowCounter = counter % 128;
                boolean validKey = false;
                if (keyNum >= 0) {
                    counter = flowCounter + 17;
                    apduExchange = counter % 128;
                    validKey = keyNum <= 14;
                }
                if (!validKey) {
                    throw new UsageException(decodeString(46, '\u0aa9', 1940).intern());
                }
            }
            // Command byte 100 carries the key number as one byte, so values above 255 keep only
            // their low 8 bits.
            DESFireCommand cmd = new DESFireCommand((byte) 100, new byte[]{(byte)
                keyNum}, CommunicationType.Plain, getCommandSet());
            DESFireResponse response = new DESFireResponse(CommunicationType.Plain, getCommandSet());
            transceive(cmd, response);
            DESFireUtil.invalidResponse(response);
            byte[] dataHex = response.getData();
            modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, decodeString(10, '\u0205', 78).intern(),
                decodeString(21, '\uc31f', 10704).intern() + mUtility.byteToHexString(dataHex));
            return dataHex;
        } catch (ArrayIndexOutOfBoundsException e) {
            throw new InvalidResponseLengthException(decodeString(19, '\uef93', 1156).intern());
        }
    }
	private static int flowIndex = 1;
	// Encoded string table and key used by decodeString
	private static char[] encodedChars;
	private static long keyMultiplier;

	/**
	 * Exchanges an authentication command and returns the card's challenge after one cipher pass.
	 * Returns null when the auth type or command set matches no case.
	 */
	public byte[] sendCommandAndGenerateRandomNumberB(final byte[] aCmdBuff,
			final AuthType aAuthType, final KeyType aKeyType,
			final IKeyData aSessionKey) {
		final String Send = DESFireEV1.decodeString(10, '\u0205', 78).intern();
		final String textAdd = DESFireEV1.decodeString(19, '\uc549', 461).intern();
		final String textAdd2 = DESFireEV1.decodeString(16, '\0', 480).intern();
		byte[] rndChallenge_enc = null;
		byte[] randResponse = null;
		switch (aAuthType) {
		case Native:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				// Native framing puts the status byte first, so it is dropped. A 9-byte reply
				// gives an 8-byte challenge.
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				// The IV restarts at zeros, 8 bytes for the DES-based block size.
				mIV = new byte[8];
				// The session key is set before the cipher call that follows.
				sessionKey = aSessionKey;
				// Only Native auth runs this pass in ENCRYPT mode. The ISO and AES paths decrypt.
				randResponse = tripleDesNative(rndChallenge_enc,
						DESFireConstants.CipherMode.ENCRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				// On the ISO path the reply is logged before it is checked, unlike the Native
				// path.
				DESFireUtil.invalidResponseISO(response);
				// ISO framing ends with two status bytes, so they are dropped. A 10-byte reply
				// gives an 8-byte challenge.
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDesNative(rndChallenge_enc,
						DESFireConstants.CipherMode.ENCRYPT);
				break;
			}
			default:
				break;
			}
			break;

		case ISO:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				DESFireUtil.invalidResponseISO(response);
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[8];
				sessionKey = aSessionKey;
				randResponse = tripleDes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			default:
				break;
			}
			break;

		case AES:
			switch (getCommandSet()) {
			case Native: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				DESFireUtil.invalidResponse(response);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				rndChallenge_enc = Arrays.copyOfRange(response, 1, response.length);
				// AES uses a 16-byte block, so the zero IV is 16 bytes here.
				mIV = new byte[16];
				sessionKey = aSessionKey;
				randResponse = aes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			case ISO: {
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd + mUtility.byteToHexString(aCmdBuff));
				final byte[] response = modulesObj.getTransceive().apduExchange(
						aCmdBuff);
				modulesObj.getLogger().log(ILogger.LogLevel.DEBUG, Send,
						textAdd2 + mUtility.byteToHexString(response));
				DESFireUtil.invalidResponseISO(response);
				rndChallenge_enc = Arrays.copyOfRange(response, 0, response.length - 2);
				mIV = new byte[16];
				sessionKey = aSessionKey;
				randResponse = aes(rndChallenge_enc,
						DESFireConstants.CipherMode.DECRYPT);
				break;
			}
			default:
				break;
			}
			break;

		default:
			break;
		}
		return randResponse;
	}

	/**
	 * Each cipher getter builds its instance on the first call and reuses it afterwards.
	 */
	protected ICryptoGram getmEcbAESCryptogram() {
		if (null == mEcbAESCryptogram) {
			mEcbAESCryptogram = modulesObj.getCrypto().getAESCrypto(
					ICrypto.CryptAlgoMode.ECB);
		}
		return mEcbAESCryptogram;
	}

	protected ICryptoGram getmCbcAESCryptogram() {
		if (null == mCbcAESCryptogram) {
			mCbcAESCryptogram = modulesObj.getCrypto().getAESCrypto(
					ICrypto.CryptAlgoMode.CBC);
		}
		return mCbcAESCryptogram;
	}

	protected ICryptoGram getmECBdesCipher() {
		if (null == mECBdesCipher) {
			mECBdesCipher = modulesObj.getCrypto().getTripleDESCrypto(
					ICrypto.CryptAlgoMode.ECB);
		}
		return mECBdesCipher;
	}

	protected ICryptoGram getmCBCdesCipher() {
		if (null == mCBCdesCipher) {
			mCBCdesCipher = modulesObj.getCrypto().getTripleDESCrypto(
					ICrypto.CryptAlgoMode.CBC);
		}
		return mCBCdesCipher;
	}

	/**
	 * Picks the communication mode for reading a value file. A settings object that is not
	 * ValueFileSettings fails the cast with ClassCastException.
	 */
	private CommunicationType getCommModeForGetValueCmd(
			final DESFireFile.FileSettings aFileSettings) {
		boolean creditEnabled = false;
		boolean condition4Validated = false;
		final DESFireFile.ValueFileSettings valueSettings = (DESFireFile.ValueFileSettings) aFileSettings;

		// read access uses key 0xE
		boolean condition1 = false;
		if (0xe == aFileSettings.readAccess) {
			condition1 = true;
		}

		// read/write access uses key 0xE
		boolean condition2 = false;
		if (0xe == aFileSettings.readWriteAccess) {
			condition2 = true;
		}

		// write access uses key 0xE as well as read and read/write access
		if (0xe == aFileSettings.writeAccess) {
			if (condition1 && condition2) {
				condition4Validated = true;
			}
		}

		creditEnabled = valueSettings.getFreeValueEnabled;

		// Perform these steps only if authentication done
		if (mIsAuthenticated) {
			if (!creditEnabled) {
				// comm mode is plain or all access rights use key 0xE
				if (CommunicationType.Plain == aFileSettings.getComSettings()
						|| condition4Validated) {
					if (AuthType.Native == mCurrentAuth) {
						return CommunicationType.Plain;
					} else {
						return CommunicationType.MACed;
					}
				}
			}

			else {
				if (AuthType.Native == mCurrentAuth) {
					return CommunicationType.Plain;
				} else {
					return CommunicationType.MACed;
				}
			}
		}

		// else for non-authenticated case
		else {
			// Without authentication, free value or all-0xE access forces Plain.
			if (condition4Validated || creditEnabled) {
				// return plain from here
				return CommunicationType.Plain;
			} else {
				return aFileSettings.comSettings;
			}
		}

		// Reached when authenticated, free value is off, and the file is neither plain nor
		// all-0xE.
		return aFileSettings.comSettings;
	}

	/**
	 * Reads sth chars from encodedChars starting at sthelse. A range past the end of the table
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private static String decodeString(final int sth,
			final char anotherone, final int sthelse) {
		final char[] decodedChars = new char[sth];
		int i = 0;
		while (i < sth) {
			decodedChars[i] = (char) (DESFireEV1.encodedChars[sthelse + i]
					^ i * DESFireEV1.keyMultiplier ^ anotherone);
			i++;
		}
		return new String(decodedChars);
	}

	/**
	 * The unchecked cast lets a checked Throwable be thrown without declaring it. This method
	 * never returns normally.
	 */
	private static <T extends Throwable> RuntimeException rethrow(
			final Throwable sth) throws T {
		throw (T) sth;
	}

	private int superHashCode() {
		return super.hashCode();
	}

}
