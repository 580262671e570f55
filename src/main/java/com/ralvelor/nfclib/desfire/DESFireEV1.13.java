package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

class DESFireEV1 implements IDESFireEV1 {

	private static int flowCounter;
	private static int apduExchange = 01;


	CardType mType = CardType.UnknownCard;
	protected boolean mIsT4T = false;
	int mSelectedApplication = -1;
	final CustomModules modulesObj;
	final IUtility mUtility;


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

}
