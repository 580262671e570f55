package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.KeyType;
import com.ralvelor.nfclib.ProtocolDetails;
import com.ralvelor.nfclib.TotalMemSize;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ICrypto;
import com.ralvelor.nfclib.interfaces.IKeyData;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {
	final CustomModules modulesObj;
	final IUtility mUtility;
	IKeyData sessionKey = null;
	final ICrypto mCrypto;
	private final TotalMemSize totalMemSize=TotalMemSize.Unknown;
	private ProtocolDetails protdetObj=null;
	CardType mType=CardType.UnknownCard;
	AuthType mCurrentAuth=AuthType.Native;
	int mCurrentKeyNo=0;
	byte[] mIV=null;
	boolean mIsAuthenticated=false;
	CommandSet mCmdSet=CommandSet.Native;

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

	// counters driving the inserted control-flow checks
	private static int flowCounter = 0;
	private static int branchCounter = 1;
	// character table used by the string decoder
	private static char[] stringChars;



}
