package com.ralvelor.nfclib.desfire;

import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.exceptions.InvalidResponseLengthException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IUtility;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds the session state for one card: the selected application, ISO file type, auth state, IV
 * and cached UID. An ArrayIndexOutOfBoundsException raised while parsing a response is rethrown as
 * InvalidResponseLengthException.
 */
class DESFireEV1 implements IDESFireEV1
{
	// Counters stepped along the call paths of this class
	private static int flowCounter = (int)0;

	private static int apduExchange = (int)1;
	final CustomModules modulesObj;
	final IUtility mUtility;
	/**
	 * Frame size limit used when building the GetDFName command frame.
	 */
	int maxAPDULength = 60;
	DESFireConstants.SELECTED_ISO_FILE_TYPE mSelectedIsoFileType = DESFireConstants.SELECTED_ISO_FILE_TYPE.MF;
	
	/**
	 * Card UID cache, filled by the first successful read and never cleared in this class.
	 */
	private byte[]mUID=null;
	
	/**
	 * A value of -1 means no application has been selected yet. selectApplication sets this field,
	 * and format sets it to 0.
	 */
	int mSelectedApplication = -1;
	boolean isPICCMasterApplicationSelected=false;
	
	 AuthType mCurrentAuth = AuthType.Native;
	 byte[] mIV=null;
	 boolean mIsAuthenticated=false;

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
			if(mSelectedApplication != (int)0)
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

}
