package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.interfaces.ICryptoGram;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.Arrays;

class DESFireEV1 implements IDESFireEV1 {
	private static int stateCounter;
	private static int apduExchange = 1;

	/**
	 * Maximum length of a single APDU frame
	 */
	int maxAPDULength = 60;

	/**
	 * is Authenticated?
	 */
	boolean mIsAuthenticated=false;

	IDESFireEV1.CommandSet mCmdSet = IDESFireEV1.CommandSet.Native;


	final CustomModules modulesObj;
	final IUtility mUtility;

	/**
	 * Which style of auth was used ?
	 */
	AuthType mCurrentAuth=AuthType.Native;


	/**
	 * Input Vector or IV
	 */
	byte[] mIV=null;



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
}
