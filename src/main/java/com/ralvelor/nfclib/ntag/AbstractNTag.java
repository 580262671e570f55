package com.ralvelor.nfclib.ntag;

import com.ralvelor.nfclib.CardType;
import com.ralvelor.nfclib.CustomModules;
import com.ralvelor.nfclib.analytics.AnalyticsTracker;
import com.ralvelor.nfclib.exceptions.NxpNfcLibException;
import com.ralvelor.nfclib.exceptions.PICCException;
import com.ralvelor.nfclib.exceptions.UsageException;
import com.ralvelor.nfclib.interfaces.ILogger;
import com.ralvelor.nfclib.interfaces.IReader;
import com.ralvelor.nfclib.ndef.INdefMessage;
import com.ralvelor.nfclib.ndef.NdefMessageWrapper;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class AbstractNTag implements INTag {
	final CustomModules modules;

	/**
	 * Card type of the NTag
	 */
	CardType cardType = CardType.NTag203X;
	
	int   spareIndex = 0;
	
	/**
	 * Information about the NTag
	 */
	int maxBytes       = 0;
	int firstPage      = 0;
	int lastPage       = 0;
	int maxPage        = 0;
	int minWritePage   = 0;
	int minPage 	   = 2;
	String tagName   = "";
	
	/**
	 * To identify a NXP card
	 */
	private boolean nxpFlag = false;
	
	/**
	 * Page cache / Page locks
	 */
	byte[] cache = null;
	private byte[] lockBytes = null;
	byte[] pendingBytes = null;
	
	AbstractNTag(CustomModules module){
		this.modules = module;
	}
	
	/**
	 * Sends a command to the card and turns known one byte error responses into exceptions
	 */
	final byte[] transceive(byte[] cmd){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(17, '\u0000', 4).intern() + modules.getUtility().dumpBytes(cmd));
		byte[] response = modules.getTransceive().apduExchange(cmd);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(20, '\ucca7', 21).intern() + modules.getUtility().dumpBytes(response));
		boolean flag = response.length == 1 ? true : false;
		if (flag && knownErrors.containsKey(response[0]) && (response[0] != 0x0A)) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(),
					decryptString(42, '\ua5c4', 41).intern());
			throw new PICCException(knownErrors.get(response[0]));
		}
		return response;
	}

	@Override
	public IReader getReader(){
		return modules.getTransceive().getReader();
	}
	
	/**
	 * Sends command 0x60 to the card and returns the raw response
	 */
	static byte[] probeVersion(CustomModules module){
		byte[] command = {(byte) 0x60};
		module.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(17, '\u0000', 4).intern() + module.getUtility().dumpBytes(command));
		byte[] response = module.getTransceive().apduExchange(command);
		module.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(20, '\ucca7', 21).intern() + module.getUtility().dumpBytes(response));
		boolean flag = response.length == 1 ? true : false;
		if (flag && knownErrors.containsKey(response[0]) && (response[0] != 0x0A)) {
			throw new PICCException(knownErrors.get(response[0]) + response[0]);
		}
		return response;
	}

	/**
	 * Checks that the page lies between the minimum and the maximum page
	 */
	final void checkPageRange(int page){
		if ((page > maxPage) || (page < minPage)) {
			String error = String.format(Locale.ENGLISH, decryptString(102, '\u0359', 83).intern(),  minPage, maxPage, firstPage, lastPage);
			throw new UsageException(error);
		}
	}

	/**
	 * Error checking within page range
	 */
	final void checkPage(int page){
		if ((page > maxPage) || (page < minWritePage)) {
			String error = String.format(Locale.ENGLISH, decryptString(101, '\u0000', 185).intern(), maxPage, minWritePage, firstPage, lastPage);
			throw new UsageException(error);
		}
	}

	@Override
	public int getFirstUserpage() {
		return this.firstPage;
	}

	@Override
	public int getLastUserPage() {
		return this.lastPage;
	}

	@Override
	public CardType getType() {
		return this.cardType;
	}
	@Override
	public void lockPage(int page) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(30, '\u8012', 286).intern()+page);
		if ((page > 15) || (page < 3)) {
			throw new UsageException(decryptString(107, '\u4ff1', 316).intern());
		}
		else if(this.lockBytes == null) {
			byte[] reqPage = readPage(2);
			this.lockBytes = reqPage;
		}
		
		if( (this.lockBytes != null) && 
				((this.lockBytes).length == 16) ){
			byte[] newLockBytes =  Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);

			if (page <= 7) {
				newLockBytes[2] = (byte) (newLockBytes[2] | (0x08 << (page - 3)));
			} else {
				newLockBytes[3] = (byte) (newLockBytes[3] | (0x01 << (page - 8)));
			}
			writePage(0x02, Arrays.copyOfRange(newLockBytes, 0, 4), true);
			this.lockBytes = newLockBytes;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(22, '\u0000', 486).intern());
		}
		else{
			throw new UsageException(decryptString(63, '\u4d00', 423).intern());
		}
	}
		
	@Override
	public void blockStaticLocking(int page) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(40, '\u4ec9', 508).intern()+page);
		if(page > 15 || page < 3){
			throw new UsageException(decryptString(117, '\u0000', 548).intern());
		}
		else if(this.lockBytes == null){
			this.lockBytes = readPage(2);
		}
		
		if( (this.lockBytes != null) &&
				((this.lockBytes).length == 16) ){
			
			byte[] newLockBytes =  Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
			switch (page) {
			case 0x03:
				newLockBytes[2] = (byte) (newLockBytes[2] | (0x01));
				break;

			case 0x04:
			case 0x05:
			case 0x06:
			case 0x07:
			case 0x08:
			case 0x09:
				newLockBytes[2] = (byte) (newLockBytes[2] | (0x02));
				break;

			default:
				newLockBytes[2] = (byte) (newLockBytes[2] | (0x04));
				break;
			}
			writePage(0x02, Arrays.copyOfRange(newLockBytes, 0, 4), true);
			this.lockBytes = newLockBytes;
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(33, '\ud74c', 665).intern());
		}
		else{
			throw new UsageException(decryptString(63, '\u4d00', 423).intern());
		}
	}

	@Override
	public boolean isPageLocked(int page) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(34, '\u2bdc', 698).intern()+page);
		if ((page > 15) || (page < 3)){
			return false;
		}
		if (this.lockBytes == null){
			byte[] lockpageData =  readPage(2);
			if(lockpageData != null)
				this.lockBytes = lockpageData;
		}
		
		if( (this.lockBytes != null) &&
				((this.lockBytes).length == 16) ){

			byte[] newLockBytes =  Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);

			if (page <= 7){
				return  ( (newLockBytes[2] & (0x08 << (page - 3)) ) == (0x08 << (page - 3))  ? true : false);
			}
			else
			{
				return  ( (newLockBytes[3] & (0x01 << (page - 8)) ) == (0x01 << (page - 8))  ? true : false);
			}
		}
		else{
			throw new UsageException(decryptString(63, '\u4d00', 423).intern());
		}
	}
	
	/**
	 * Reads a page in the NTag and return the data
	 */
	final byte[] readPage(int page) {
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(26, '\u0000', 732).intern()+page);
		checkPage(page);
		byte[] cmd1 = {0x30, (byte) page};
		return transceive(cmd1);
	}

	@Override
	public byte[] read(int page) {
		/** Analytics report for page read */
		if(this.cardType==CardType.NTag203X){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 758).intern());
		}else if(this.cardType==CardType.NTag210){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u0000', 819).intern());
		}else if(this.cardType==CardType.NTag210u){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 879).intern());
		}else if(this.cardType==CardType.NTag212){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u0000', 940).intern());
		}else if(this.cardType==CardType.NTag213){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u5869', 1000).intern());
		}else if(this.cardType==CardType.NTag213F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 1060).intern());
		}else if(this.cardType==CardType.NTag216){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u0000', 1121).intern());
		}else if(this.cardType==CardType.NTag216F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 1181).intern());
		}else if(this.cardType==CardType.NTag215){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u0000', 1242).intern());
		}else if(this.cardType==CardType.NTagI2C1K){
			AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u3f3f', 1302).intern());
		}else{
			if(this.cardType==CardType.NTagI2C2K){
				AnalyticsTracker.getInstance().sendEvent(decryptString(60, '\u3f3f', 1302).intern());
			}
			if(this.cardType==CardType.NTagI2CPlus1K){
				AnalyticsTracker.getInstance().sendEvent(decryptString(65, '\u0000', 1362).intern());
			}if(this.cardType==CardType.NTagI2CPlus2K){
				AnalyticsTracker.getInstance().sendEvent(decryptString(65, '\u0000', 1362).intern());
			}
		}
		return readPage(page);
	}

	@Override
	public INdefMessage readNDEF() {
		/** Analytics data */
		if(this.cardType==CardType.NTag203X){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 1545).intern());
		}else if(this.cardType==CardType.NTag210){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u09cb', 1607).intern());
		}else if(this.cardType==CardType.NTag210u){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 1668).intern());
		}else if(this.cardType==CardType.NTag212){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u864d', 1730).intern());
		}else if(this.cardType==CardType.NTag213){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\ucee6', 1791).intern());
		}else if(this.cardType==CardType.NTag213F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 1852).intern());
		}else if(this.cardType==CardType.NTag216){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 1914).intern());
		}else if(this.cardType==CardType.NTag216F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 1975).intern());
		}else if(this.cardType==CardType.NTag215){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u6482', 2037).intern());
		}else if(this.cardType==CardType.NTagI2C1K){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u25af', 2098).intern());
		}else{
			if(this.cardType==CardType.NTagI2C2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u25af', 2098).intern());
			if(this.cardType==CardType.NTagI2CPlus1K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(66, '\u0000', 2159).intern());
			if(this.cardType==CardType.NTagI2CPlus2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(66, '\u0000', 2159).intern());
		}
		if(!isT2T()){
			throw new UsageException(decryptString(27, '\u3daf', 1427).intern());
		}
		readCapabilityContainer(true, false);

		byte[] initData = readPage(firstPage);
		if (initData[0] != 0x03){
			throw new UsageException(decryptString(58, '\u0000', 1454).intern());
		}

		int length = 0;
		int pos = 4;

		if (initData[1] == (byte) 0xff){
			//3Byte length field NDEF message
			length = modules.getUtility().bytesToInt(new byte[]{initData[3], initData[2]});
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(33, '\u0000', 1512).intern() + length);
		} else if (initData[1] == 0x00) {
			// Empty NDEF Record
			return NdefMessageWrapper.getEmptyNdefRecord();
		} else{
			// 1 Byte length field NDEF message
			length = modules.getUtility().bytesToInt(new byte[]{initData[1]});
		}

		if (length < 255){
			pos = 2;
		}

		byte[] fullData = null;
		byte[] log = null;
		for(int idx=0; idx < ((length+pos)/16); idx++){
			log = modules.getUtility().append(new byte[][]{fullData, readPage(firstPage+(idx << 2))});
			fullData = log;
		}

		if((length+pos)%16 > 0){
			fullData = modules.getUtility().append(new byte[][]{fullData, readPage(firstPage+((int)((length+pos)/16)<<2) )});
		}

		fullData = Arrays.copyOfRange(fullData, pos, length+pos);
		return new NdefMessageWrapper(fullData);
	}

	/**
	 * Writes data to NTag directly to the page
	 */
	void writeRaw(int page, byte[] data){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(27, '\u0000', 2225).intern() +page+ decryptString(6, '\udb2e', 2252).intern() + modules.getUtility().dumpBytes(data));
		if ((data != null) && (data.length == 4)) {
			checkPageRange(page);
			verifyPage(page, false);
			if (isPageLocked(page)){
				throw new UsageException(decryptString(5, '\u7c26', 2287).intern() +page+ decryptString(41, '\u0000', 2292).intern());
			}
			byte[] cmd =modules.getUtility().append(new byte[][]{{(byte) 0xA2, (byte) page}, data});
			transceive(cmd);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(22, '\ue5bc', 2333).intern());
		}
		else{
			throw new UsageException(decryptString(29, '\u0000', 2258).intern());
		}
	}

	@Override
	public void write(int page, byte[] data) {
		/** Analytics data */
		if(this.cardType==CardType.NTag203X){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\uef6d', 2355).intern());
		}else if(this.cardType==CardType.NTag210){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 2417).intern());
		}else if(this.cardType==CardType.NTag210u){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u3061', 2478).intern());
		}else if(this.cardType==CardType.NTag212){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\uc77a', 2540).intern());
		}else if(this.cardType==CardType.NTag213){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 2601).intern());
		}else if(this.cardType==CardType.NTag213F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u5a1a', 2662).intern());
		}else if(this.cardType==CardType.NTag216){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u9d0a', 2724).intern());
		}else if(this.cardType==CardType.NTag216F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\ub39f', 2785).intern());
		}else if(this.cardType==CardType.NTag215){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\u0000', 2847).intern());
		}else if(this.cardType==CardType.NTagI2C1K){
			AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\uc3c0', 2908).intern());
		}else{
			if(this.cardType==CardType.NTagI2C2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(61, '\uc3c0', 2908).intern());
			if(this.cardType==CardType.NTagI2CPlus1K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(66, '\u0000', 2969).intern());
			if(this.cardType==CardType.NTagI2CPlus2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(66, '\u0000', 2969).intern());
		}
		
		writeRaw(page, data);
	}

	/**
	 * Writing data in a plain manner and also with an optional verification
	 */
	void writePage(int page, byte[] data, boolean verify){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(27, '\u0000', 2225).intern() + page + decryptString(6, '\udb2e', 2252).intern() + modules.getUtility().dumpBytes(data));
		checkPageRange(page);
		verifyPage(page, false);
		if(data.length != 4){
			throw new UsageException(decryptString(29, '\u0000', 2258).intern());
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(37, '\u4022', 3035).intern() +modules.getUtility().dumpBytes(data));
		byte[] reqData =modules.getUtility().append(new byte[][]{{(byte) 0xA2, (byte) page}, data});
		transceive(reqData);
		if (verify) {
			byte[] readBack = Arrays.copyOfRange(transceive(new byte[]{0x30, (byte) page}), 0, 4);
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(35, '\ueeef', 3072).intern()+modules.getUtility().dumpBytes(readBack));
			boolean isPageInEqual = Arrays.equals(data, readBack);
			if(!isPageInEqual){
				throw new UsageException(decryptString(36, '\u0000', 3107).intern());
			}
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(22, '\ue5bc', 2333).intern());
	}

	/**
	 * Writing data to the NTag as an NDEF TLV and checking that it fits to the capacity
	 */
	private void writeData(byte[] data, boolean updateTLV)	{
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(31, '\u47cc', 3143).intern()+modules.getUtility().dumpBytes(data));
		byte[] initPages = {};
		if(data.length >= 254){
			byte[] dataLen = {(byte) 0x03, (byte) 0xFF};
			initPages = modules.getUtility().append(new byte[][]{dataLen, modules.getUtility().reverseBytes(modules.getUtility().intToBytes(data.length, 2))});
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(11, '\u1461', 3174).intern() + modules.getUtility().dumpBytes(initPages));
		}
		else{
			initPages = new byte[]{(byte) 0x03, (byte) data.length};
		}
		data = modules.getUtility().append(new byte[][]{initPages, data});
		if (updateTLV) {
			// Terminator TLV
			data =modules.getUtility().append(new byte[][]{data, {(byte) 0xFE}});
		}
		if (data.length > maxBytes) {
			throw new UsageException(String.format(decryptString(45, '\u0000', 3185).intern(), maxBytes));
		}
		int idx = 0;
		int cnt = 0;
		for (; cnt < (data.length / 4); cnt++) {
			byte[] writeData = Arrays.copyOfRange(data, idx, idx += 4);
			writeRaw((firstPage + cnt), writeData);
		}
		int less = data.length % 4;
		if (less > 0){
			byte[] exPages = Arrays.copyOfRange(data, data.length - less, data.length);
			byte[] writeData = Arrays.copyOfRange(exPages, 0, 4);
			writeRaw((firstPage + cnt), writeData);
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(26, '\ud0b8', 3230).intern());
	}

	@Override
	public void writeNDEF(INdefMessage ndefMessage)	{
		/** Analytics report for ndef write */
		if(this.cardType==CardType.NTag203X){
			AnalyticsTracker.getInstance().sendEvent(decryptString(63, '\u0000', 3256).intern());
		}else if(this.cardType==CardType.NTag210){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 3319).intern());
		}else if(this.cardType==CardType.NTag210u){
			AnalyticsTracker.getInstance().sendEvent(decryptString(63, '\u6218', 3381).intern());
		}else if(this.cardType==CardType.NTag212){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\ub0f0', 3444).intern());
		}else if(this.cardType==CardType.NTag213){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\uc604', 3506).intern());
		}else if(this.cardType==CardType.NTag213F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(63, '\u8911', 3568).intern());
		}else if(this.cardType==CardType.NTag216){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\u0000', 3631).intern());
		}else if(this.cardType==CardType.NTag216F){
			AnalyticsTracker.getInstance().sendEvent(decryptString(63, '\uaabe', 3693).intern());
		}else if(this.cardType==CardType.NTag215){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\ud549', 3756).intern());
		}else if(this.cardType==CardType.NTagI2C1K){
			AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\ua7af', 3818).intern());
		}else{
			if(this.cardType==CardType.NTagI2C2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(62, '\ua7af', 3818).intern());
			if(this.cardType==CardType.NTagI2CPlus1K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(67, '\u9b15', 3880).intern());
			if(this.cardType==CardType.NTagI2CPlus2K)
				AnalyticsTracker.getInstance().sendEvent(decryptString(67, '\u9b15', 3880).intern());
		}
		
		boolean updateTLV = false;
		if (ndefMessage == null) {
			throw new UsageException(decryptString(37, '\u0000', 3947).intern());
		}

		byte[] cc = readCapabilityContainer(false, true);
		if (cc[0] != (byte) 0xE1) {
			throw new UsageException(decryptString(27, '\u54f5', 4113).intern());
		}
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(13, '\u0000', 3984).intern());
		int capacity = (cc[2] & 0xFF) << 3;
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(14, '\u0000', 3997).intern() +capacity);

		byte[] nd_buf = ndefMessage.toByteArray();
		int length = nd_buf.length;

		if (nd_buf.length == 0) {
			throw new UsageException(decryptString(48, '\u0000', 4011).intern());
		}

		if (length > 254)
			capacity -= 4;
		else
			capacity -= 2;

		if (length > capacity) {
			throw new UsageException(
					decryptString(48, '\u0000', 4059).intern()+ capacity + decryptString(6, '\u9457', 4107).intern());
		}
		updateTLV = (length != capacity);

		writeData(nd_buf, updateTLV);
	}

	/**
	 * Page write using the compatibility write command
	 */
	void writeCompatibility(int page, byte[] data){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(40, '\uba97', 4140).intern()+page + decryptString(6, '\udb2e', 2252).intern() +modules.getUtility().dumpBytes(data));
		checkPageRange(page);
		if (data.length != 16) {
			throw new UsageException(decryptString(40, '\u0000', 4180).intern());
		}
		if (isPageLocked(page)) {
			throw new UsageException(decryptString(5, '\u7c26', 2287).intern() +page+ decryptString(41, '\u19a1', 4220).intern());
		}
		byte[] cutPages = Arrays.copyOfRange(data, 0, 4);
		byte[] writeData = Arrays.copyOfRange(cutPages, 0, 16);
		byte[] cmd_buf =modules.getUtility().append(new byte[][]{new byte[]{(byte) 0xA0, (byte) page}, writeData});
		transceive(cmd_buf);
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(35, '\u0000', 4261).intern());
	}

	/**
	 * Clear /invalidate the memory pages of the NTag
	 */
	@Override
	public void clear(){
		byte[] clearData = new byte[] {(byte)0x00, (byte)0x00, (byte)0x00, (byte)0x00};
		for(int page=firstPage; page<=lastPage; page++){
			if (!isPageLocked(page))
				writeRaw(page, clearData);
		}
	}

	@Override
	public byte[] getUID()	{
		byte[] uid = this.getReader().getProtocolDetails().uid;
		return uid;
	}

	@Override
	public boolean isNXP() {
		byte[] mfrBytes = null;
		try {
			mfrBytes = getManufacturerUID();
		} catch (NxpNfcLibException e) {
			modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), e.getMessage(), e);
		}

		if (mfrBytes != null && mfrBytes[0] == (byte) 0x04) {
			this.nxpFlag = true;
		}

		return this.nxpFlag;
	}

	@Override
	public void formatT2T() {

		byte[] datBytes = readCapabilityContainer(true, true);
		byte[] uInt8Array = modules.getUtility().intToBytes(this.maxBytes / 8, 1);
		byte[] cc = new byte[] { (byte) 0xE1, (byte) 0x10, uInt8Array[0], (byte) 0x00 };
		for (int i = 0; i <= 3; i++)
			cc[i] = (byte) (cc[i] | datBytes[i]);

		writeRaw(0x03, cc);
		writeRaw(0x04, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
		writeRaw(0x05, new byte[] { 0x00, 0x00, 0x00, 0x00 });
	}


	@Override
	public void formatT2T(int format, byte progmnt, byte time){
		modules.getLogger().log(ILogger.LogLevel.DEBUG, decryptString(4, '\u33f7', 0).intern(), decryptString(27, '\u0000', 4296).intern()
				+ format + decryptString(15, '\u292e', 4323).intern() + progmnt +
				decryptString(16, '\u0d5b', 4338).intern() + time);

		byte[] ccBytes = readCapabilityContainer(true, true);
		byte[] uInt8Array = modules.getUtility().intToBytes(format / 8, 1);
		byte[] formatData = new byte[] { (byte) 0xE1, (byte) 0x10, uInt8Array[0],
				(byte) (progmnt | time) };

		for (int i = 0; i <= 3; i++)
			formatData[i] = (byte) (formatData[i] | ccBytes[i] );

		/** Write CC */
		writeRaw(0x03, formatData);
		/** write page 0x04 */
		writeRaw(0x04, new byte[] { 0x03, 0x00, (byte) 0xFE, 0x00 });
		/** write page 0x05 */
		writeRaw(0x05, new byte[] { 0x00, 0x00, 0x00, 0x00 });
	}


	/**
	 * Reads the capability container from page 3 and checks its access nibbles
	 */
	private byte[] readCapabilityContainer(boolean noRW, boolean conditional) {

		byte[] curCC = readPage(0x03);
		if (curCC != null && curCC.length == 16 ? true : false) {
			if (noRW) {
				if ((curCC[3] & 0xF0) != (0x00)) {
					throw new UsageException(decryptString(47, '\u0000', 4382).intern());
				}
			}
			if (conditional) {
				if ((curCC[3] & 0x0F) != (0x00)) {
					throw new UsageException(decryptString(48, '\u0000', 4429).intern());
				}
			}
			return curCC;
		} else {
			throw new NxpNfcLibException(decryptString(28, '\u0000', 4354).intern());
		}

	}

	@Override
	public boolean isT2T() {
		boolean t2tFlag = false;
		try {
			byte[] t2tData = readPage(0x03);
			t2tFlag = (t2tData[0] == (byte) 0xE1);
		} catch (NxpNfcLibException e) {
			t2tFlag = false;
		}
		t2tFlag = t2tFlag ? true : false;
		return t2tFlag;
	}

	@Override
	public void writeOTPBytes(byte[] otpBytes) {
		byte[] writeData = modules.getUtility().append(new byte[][]{{(byte) 0xA2, 0x03}, otpBytes});
		transceive(writeData);
	}

	@Override
	public void lockTheBlockingOfAllStaticPagesAndCCPage() {
		if(this.lockBytes == null){
			this.lockBytes = readPage(0x02);
		}
		
		if( (this.lockBytes != null) && ((this.lockBytes).length == 16) ){
			
			byte[] newLockByteVal =  Arrays.copyOfRange(this.lockBytes, 0, this.lockBytes.length);
			newLockByteVal[2] = (byte) (newLockByteVal[2] | 0x07);
			writePage(0x02, Arrays.copyOfRange(newLockByteVal, 0, 4), true);
			this.lockBytes = this.lockBytes;
		}
		else{
			throw new UsageException(decryptString(63, '\u4d00', 423).intern());
		}
	}
	
	@Override
	public byte[] getManufacturerUID(){
		byte[] uid = readPage(0x00);
		if ((getType() != CardType.NTagI2C2K && getType() != CardType.NTagI2CPlus2K)) {
			return modules.getUtility().append(new byte[][]{Arrays.copyOfRange(uid, 0, 3), Arrays.copyOfRange(uid, 4, 8)});
		}
		return modules.getUtility().append(new byte[][]{Arrays.copyOfRange(uid, 0, 4), Arrays.copyOfRange(uid, 4, 7)});
	}

	private static char[] cipherChars;
	private static long cipherKey;
	/** Loads the packed character table used by decryptString */
	private static void initCipher(){
		try{char[] buffer=new char[4678];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(buffer, 0, 4678);
			cipherChars = buffer; cipherKey = 5917602010141951883L; }catch (Throwable error) { throw sneakyThrow(error); } }
	/** Decodes a string of the given length from the packed character table */
	private static String decryptString(int bytesAvailable, char offset, int optionalOffset) {
		char[] charBuffer = new char[bytesAvailable];
		for (int counter = 0; counter < bytesAvailable; counter++) {
			charBuffer[counter] = (char) (int) (cipherChars[optionalOffset + counter] ^ counter * cipherKey ^ offset);
		}
		return new String(charBuffer);
	}
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}
	void verifyPage(int page, boolean hasUid) { }
	private static final Map<Byte,String> knownErrors;
	static {
		initCipher();
		knownErrors = new HashMap<Byte, String>();
		knownErrors.put((byte) 0x0A, decryptString(25, '\u0000', 4477).intern());
		knownErrors.put((byte) 0x01, decryptString(26, '\u9ea2', 4502).intern());
		knownErrors.put((byte) 0x00, decryptString(14, '\u0000', 4528).intern());
		knownErrors.put((byte) 0x05, decryptString(27, '\u0000', 4542).intern());
		knownErrors.put((byte) 0x03, decryptString(30, '\u0000', 4569).intern());
		knownErrors.put((byte) 0x04, decryptString(48, '\u3eea', 4599).intern());
		knownErrors.put((byte) 0x07, decryptString(31, '\ue7b7', 4647).intern());
	}

}
